/*
 * Applies a prepared change that resizes the chrome root to the compiled geometry budget. Close
 * restores the earlier size only if a commit was attempted, so an uncommitted change leaves the
 * size untouched.
 */
package calvavo.features.production

import kotlin.jvm.internal.Ref

import calvavo.features.production.ProductionOrderSourceView.Chrome
import calvavo.ui.controls.UiPreparedChange
import calvavo.ui.layout.UiGeometryCompilation

internal class ChromeHostChange(
    private val attempted: Ref.BooleanRef,
    private val chrome: Chrome,
    private val geometry: UiGeometryCompilation,
    private val beforeWidth: Float,
    private val beforeHeight: Float
) : UiPreparedChange {
    override fun commit() {
        // The flag is set before resizing, so close still restores the earlier size if setSize
        // throws.
        attempted.element = true
        chrome.root.position.setSize(
            geometry.budget.width,
            geometry.budget.height
        )
    }

    override fun close() {
        // Once a commit was attempted, restore the size from before the change.
        if (attempted.element) {
            chrome.root.position.setSize(beforeWidth, beforeHeight)
        }
    }
}
