/*
 * Computes layout geometry for the number dialog. inline describes the inline editor as a UI tree:
 * a help slot above a row holding a growing input and fixed-width apply and cancel buttons. It
 * compiles that tree through UiGeometryCompilation, measures it at the given width, arranges it at
 * the origin and reads back the three control rectangles. outer sizes the dialog frame from the
 * preferred dimensions, clamped to the host minus padding.
 */
package calvavo.ui.layout

import kotlin.math.min

import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiNode
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription
import calvavo.geometry.LayoutRect

object NumberDialogLayout {
    /**
     * Throws when the laid-out editor is taller than the height argument. The same gap spaces the
     * column's children and the row's children.
     */
    fun inline(
        width: Float,
        height: Float,
        helpHeight: Float,
        rowHeight: Float,
        gap: Float,
        applyWidth: Float,
        cancelWidth: Float
    ): Inline {
        // A zero natural height turns the slot into a spacer instead of a prepared external node.
        fun control(key: String, naturalHeight: Float, style: UiNodeStyle = UiNodeStyle()): UiNode =
            style.copy(
                preferredHeight = naturalHeight,
                maxHeight = naturalHeight
            ).let { demand ->
                if (naturalHeight == 0f) {
                    // A spacer keeps the key and the height demand but needs no prepared content,
                    // so a zero help height still produces a valid tree.
                    UiNodes.spacer(key = key, style = demand)
                } else {
                    // Each control's key doubles as its payload, and that key is what the bounds
                    // lookups below use.
                    UiNodes.external(
                        key = key,
                        bindingId = key,
                        contentRevision = 0L,
                        mode = UiContentMode.PREPARED,
                        style = demand
                    )
                }
            }
        // Only input has grow, so it takes the width left after the fixed-width apply and cancel
        // buttons. Its minWidth equals rowHeight, so it stays at least square.
        val description = UiTreeDescription(
            0L,
            UiNodes.column("number-inline", listOf(
                control("help", helpHeight),
                UiNodes.row("editor", listOf(
                    control("input", rowHeight, UiNodeStyle(minWidth = rowHeight, grow = 1f)),
                    control(
                        "apply",
                        rowHeight,
                        UiNodeStyle(
                            minWidth = applyWidth,
                            preferredWidth = applyWidth,
                            maxWidth = applyWidth
                        )
                    ),
                    control(
                        "cancel",
                        rowHeight,
                        UiNodeStyle(
                            minWidth = cancelWidth,
                            preferredWidth = cancelWidth,
                            maxWidth = cancelWidth
                        )
                    )
                ), UiNodeStyle(gap = gap))
            ), UiNodeStyle(gap = gap))
        )
        // The order matters: measure must come before arrange, and bounds are read only after
        // arrange has placed the nodes.
        val demand = UiGeometryCompilation.demand(description)
        demand.measure(width)
        // The row is arranged at its measured width, not the requested width, so the rects start
        // at the origin.
        demand.arrange(0f, 0f, demand.rect.width)
        // The height is only checked after layout, because it depends on how the engine stacks the
        // help slot, the gap and the row.
        require(demand.rect.height <= height) { "number_inline_height_unavailable" }
        return Inline(demand.bounds("input"), demand.bounds("apply"), demand.bounds("cancel"))
    }

    fun outer(hostWidth: Float, hostHeight: Float, padding: Float): LayoutRect {
        require(listOf(hostWidth, hostHeight, padding).all(Float::isFinite) && padding >= 0f)
        // Padding is removed from both sides. For example, a 300-wide host with padding 16 caps
        // the width at 268.
        val width = min(LayoutDefinitions.numberDialogPreferredWidth, hostWidth - padding * 2f)
        val height = min(LayoutDefinitions.numberDialogPreferredHeight, hostHeight - padding * 2f)
        // These minimums reject hosts too small for the dialog, including the negative sizes that
        // large padding produces.
        require(width > 40f && height > 90f) { "number_dialog_budget_unavailable" }
        return LayoutRect(0f, 0f, width, height)
    }

    data class Inline(val input: LayoutRect, val apply: LayoutRect, val cancel: LayoutRect)
}
