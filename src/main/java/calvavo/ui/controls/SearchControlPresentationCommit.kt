/*
 * Applies a precomputed layout plan and label color to a search control in a single commit. When
 * resized, it sizes each nested panel, then places the input field, label and clear label. It then
 * recolors the labels if the color changed, and refreshes the text and any popup. Between every
 * step it re-checks that the control is still constructed, owned and active, so a control retired
 * mid-commit stops with IllegalStateException.
 */
package calvavo.ui.controls

import java.awt.Color
import calvavo.ui.layout.SearchControlLayout

/**
 * Изменяет изображение и размеры управляющего элемента после layout-а.
 */
internal class SearchControlPresentationCommit(private val resized: Boolean, private val control: SearchControl, private val width: Float, private val height: Float, private val next: SearchControlLayout.Plan, private val nextColor: Color) : UiPreparedChange {
    override fun commit() {
        // Checked first, so a change prepared for a control that has since been retired never
        // touches it.
        commitCurrent()
        if (resized) {
            control.panel.position.setSize(width, height)
            commitCurrent()
            control.visualSurface.position.setSize(width, height)
            commitCurrent()
            control.inputGate.position.setSize(width, height)
            commitCurrent()
            control.content.setHeightSoFar(height)
            commitCurrent()
            control.content.position.setSize(width, height)
            commitCurrent()
            control.nativeContent.setHeightSoFar(height)
            commitCurrent()
            control.nativeContent.position.setSize(width, height)
            commitCurrent()
            control.nativeEntry.field.position.setSize(next.input.width, next.input.height)
            commitCurrent()
            control.nativeEntry.field.position.inTL(next.input.x, next.input.y)
            commitCurrent()
            // Outer panels must match the requested size and the field must match the plan before
            // labels are placed; a mismatch throws search_geometry_not_committed.
            check(
                listOf(control.panel, control.visualSurface, control.inputGate).all {
                    it.position.width == width && it.position.height == height
                } &&
                    control.nativeEntry.field.position.width == next.input.width &&
                    control.nativeEntry.field.position.height == next.input.height
            ) { "search_geometry_not_committed" }
            // A label with no position has its sizing and placement skipped.
            control.label.position?.setSize(next.textViewport, next.input.height)
            commitCurrent()
            control.label.position?.inTL(next.textStartX, next.input.y)
            commitCurrent()
            control.clearLabel.position?.setSize(next.clear.width, next.clear.height)
            commitCurrent()
            control.clearLabel.position?.inTL(next.clear.x, next.clear.y)
            commitCurrent()
            // Recorded only after every geometry step succeeds, so an exception above keeps the
            // previous plan.
            control.layout = next
        }
        // labelColor is written only after both labels take the new color.
        if (control.labelColor != nextColor) {
            control.label.setColor(nextColor)
            commitCurrent()
            control.clearLabel.setColor(nextColor)
            commitCurrent()
            control.labelColor = nextColor
        }
        control.updateText()
        commitCurrent()
        if (control.popup != null) control.updatePopup()
        commitCurrent()
    }

    override fun close() = Unit

    /**
     * Any false condition throws IllegalStateException with search_presentation_retired.
     */
    private fun commitCurrent() = check(
        control.constructionComplete && control.ownsControl() && control.contentActive()
    ) { "search_presentation_retired" }
}
