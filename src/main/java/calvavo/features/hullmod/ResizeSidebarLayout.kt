/*
 * Applies a planned hullmod layout. It grows or shrinks the dialog and every panel between it and
 * the table by the same delta. It then sizes and places the table and gives the native table
 * adapter both the old and new sizes.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI

import kotlin.math.abs
import kotlin.math.max

import calvavo.game.ui.GameAccess
import calvavo.game.ui.NativeTableAdapter
import calvavo.game.ui.height
import calvavo.game.ui.parent
import calvavo.game.ui.width

internal class ResizeSidebarLayout(
    private val plan: HullModLayoutPlan,
    private val dialog: UIPanelAPI,
    private val table: UIPanelAPI,
    private val newTableWidth: Float,
    private val expandedHeight: Float,
    private val oldTableWidth: Float,
    private val oldTableHeight: Float,
) : () -> Unit {
    override fun invoke() {
        val dialogWidthDelta = plan.dialogWidth - dialog.width
        val dialogHeightDelta = plan.dialogHeight - dialog.height
        // Deltas within 0.1 count as float noise and skip all dialog resizing; plan width 900
        // against dialog width 800 gives +100, so a 600-wide ancestor becomes 700.
        if (abs(dialogWidthDelta) > 0.1f || abs(dialogHeightDelta) > 0.1f) {
            dialog.position.setSize(plan.dialogWidth, plan.dialogHeight)
            var ancestor: UIPanelAPI? = table.parent
            // Stops at the dialog; if the dialog is not an ancestor of the table, the walk goes on
            // to the root.
            while (ancestor != null && ancestor !== dialog) {
                ancestor.position.setSize(
                    max(1f, ancestor.width + dialogWidthDelta),
                    max(1f, ancestor.height + dialogHeightDelta),
                )
                ancestor = ancestor.parent
            }
            (runCatching { GameAccess.invoke(dialog, "getHolo") }.getOrNull() as? UIComponentAPI)?.let { holo ->
                holo.position.setSize(max(1f, holo.width + dialogWidthDelta), max(1f, holo.height + dialogHeightDelta))
            }
            // Recomputes only after all sizes have been set.
            GameAccess.invoke(dialog.position, "recompute")
        }
        // The table is resized and repositioned even when the dialog size did not change.
        table.width = newTableWidth
        table.height = expandedHeight
        table.position.inTL(plan.tableBounds.x, plan.tableBounds.y)
        GameAccess.invoke(table.position, "recompute")
        NativeTableAdapter.resizeContentWidth(table, oldTableWidth, newTableWidth)
        NativeTableAdapter.resizeViewportHeight(table, oldTableHeight, expandedHeight)
    }
}
