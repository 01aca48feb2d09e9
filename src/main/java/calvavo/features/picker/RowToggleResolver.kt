/*
 * Turns an input action at a pointer position into a command that toggles the weapon under the
 * pointer in the action's item group. It returns null when no row is hit.
 */
package calvavo.features.picker

import calvavo.game.ui.contains
import calvavo.persistence.ItemGroupKind
import calvavo.ui.input.ActionInvocation
import calvavo.ui.input.InputActionId
import calvavo.ui.input.UiCommand

internal class RowToggleResolver(
    private val frame: NativePicker.Frame,
    private val rows: List<WeaponDecorations.WeaponRow>,
) : (InputActionId, ActionInvocation) -> UiCommand? {

    override fun invoke(id: InputActionId, invocation: ActionInvocation): UiCommand? {
        // A point outside the list is rejected before any visible rows are computed.
        if (!contains(frame.list, invocation.x, invocation.y)) return null
        // Only rows visible in the list are hit-tested, so a scrolled-out row whose bounds cover
        // the point is ignored. The first match wins.
        val row = WeaponDecorations.visibleRows(rows, frame.list).firstOrNull {
            contains(it.item, invocation.x, invocation.y)
        } ?: return null
        // checkNotNull throws IllegalStateException when the action id carries no group.
        return UiCommand.ToggleItemGroup(
            ItemGroupKind.WEAPON, checkNotNull(id.group), row.spec.weaponId
        )
    }
}
