/*
 * Produces the weapon list the picker shows. It runs PickerIntegration.evaluateWeaponResults over
 * the held items with a WEAPON group selection snapshot and keeps only the items of the result.
 */
package calvavo.features.picker

import com.fs.starfarer.api.loading.WeaponSpecAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.persistence.ItemGroupKind
import calvavo.persistence.ItemGroups
import calvavo.search.PickerState

private class WeaponDisplayedItems(
    private val dialog: UIPanelAPI,
    private val items: List<WeaponSpecAPI>,
    private val state: PickerState,
) : () -> List<WeaponSpecAPI> {

    /**
     * The cast to WeaponState throws ClassCastException for any other state type, so only weapon
     * picker state may be held.
     */
    override fun invoke(): List<WeaponSpecAPI> {
        return PickerIntegration.evaluateWeaponResults(
            dialog,
            items,
            state as WeaponState,
            ItemGroups.selectionSnapshot(ItemGroupKind.WEAPON, state),
        ).items
    }
}
