/*
 * Turns a pointer-based input action into an item-group toggle for the hullmod row under the
 * pointer. It returns null when the pointer is outside the table or hits no row with an id.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.features.hullmod.HullModMarkOverlay.HullModRowVisual
import calvavo.features.hullmod.HullModMarkOverlay.RowWindow
import calvavo.features.picker.VisibleRow
import calvavo.game.ui.contains
import calvavo.persistence.ItemGroupKind
import calvavo.ui.input.ActionInvocation
import calvavo.ui.input.InputActionId
import calvavo.ui.input.UiCommand
import kotlin.jvm.internal.Ref

internal class RowResolver(
    private val table: UIPanelAPI,
    private val visibleRows: Ref.ObjectRef<List<VisibleRow<HullModRowVisual>>>,
    private val dialog: UIPanelAPI,
    private val rowWindow: RowWindow,
) : (InputActionId, ActionInvocation) -> UiCommand? {
    override fun invoke(id: InputActionId, invocation: ActionInvocation): UiCommand? {
        if (!table.contains(invocation.x, invocation.y)) return null
        // Rows are recomputed on every action and stored in the shared ref, so the hit test
        // matches the current table and others reading the ref get the fresh list.
        visibleRows.element = HullModMarkOverlay.visibleRows(dialog, table, rowWindow)
        val visibleRow = visibleRows.element.firstOrNull { it.contains(invocation.x, invocation.y) }
        val item = visibleRow?.value
        // Throws IllegalStateException when the action id carries no group.
        return item?.id?.let { hullmodId ->
            UiCommand.ToggleItemGroup(
                kind = ItemGroupKind.HULLMOD,
                group = id.group ?: error("Required value was null."),
                itemId = hullmodId,
            )
        }
    }
}
