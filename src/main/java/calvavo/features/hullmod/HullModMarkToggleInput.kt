/*
 * Turns a ctrl- or shift-left-click on a hull mod row into a mark toggle. Each click rebuilds the
 * shared row list before hit-testing, so other holders of the reference see those rows.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.features.picker.OverlayContext
import calvavo.features.picker.VisibleRow
import calvavo.ui.input.UiCommand

internal class HullModMarkToggleInput(
    private val visibleRows: Ref.ObjectRef<List<VisibleRow<HullModMarkOverlay.HullModRowVisual>>>,
    private val dialog: UIPanelAPI,
    private val table: UIPanelAPI,
    private val rowWindow: HullModMarkOverlay.RowWindow
) : (OverlayContext, InputEventAPI) -> UiCommand? {
    override fun invoke(input: OverlayContext, event: InputEventAPI): UiCommand? {
        // Since && binds tighter than ||, this returns null unless it is a left press with ctrl or
        // shift held.
        if (!event.isLMBDownEvent || !event.isCtrlDown && !event.isShiftDown) return null
        visibleRows.element = HullModMarkOverlay.visibleRows(dialog, table, rowWindow)
        val row = visibleRows.element.firstOrNull { value ->
            value.contains(event.x, event.y)
        }?.value
        // Clicks that miss every row, or land on a row without an id, produce no command.
        val id = row?.id ?: return null
        // Ctrl-click blacklists, shift-click favorites.
        return UiCommand.ToggleHullModMark(
            id,
            if (event.isCtrlDown) HullModMark.BLACKLIST else HullModMark.FAVORITE
        )
    }
}
