/*
 * Routes each UI command to the handler that owns it and returns that handler's Boolean result.
 * Unhandled commands yield false, as does a tier adjustment when no tier control was given.
 */
package calvavo.features.picker

import calvavo.persistence.FavoriteWeapons
import calvavo.persistence.ItemGroups
import calvavo.ui.input.UiCommand

internal class CommandDispatch(private val tierControl: ValueBorderTierControl?) : (UiCommand) -> Boolean {

    override fun invoke(command: UiCommand): Boolean = when (command) {
        is UiCommand.AdjustValueBorderTier -> tierControl?.execute(command) ?: false

        is UiCommand.ToggleItemGroup -> ItemGroups.toggle(command.kind, command.group, command.itemId)

        is UiCommand.ToggleWeaponFavorite ->
            FavoriteWeapons.setFavorite(
                command.slotKey,
                command.weaponId,
                !FavoriteWeapons.isFavorite(command.slotKey, command.weaponId)
            )

        else -> false
    }
}
