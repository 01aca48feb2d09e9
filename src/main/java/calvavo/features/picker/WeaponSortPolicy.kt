/*
 * The weapon sort orders currently offered: the default order, every order enabled in the
 * settings, and the Value Borders order when that integration can sort and its setting is on; in
 * the enum's order.
 */
package calvavo.features.picker

import calvavo.compatibility.ValueBordersIntegration
import calvavo.configuration.RefitSettings

object WeaponSortPolicy {
    fun current(): Set<WeaponSortMode> = WeaponSortMode.entries.filterTo(LinkedHashSet()) { mode ->
        when (mode) {
            WeaponSortMode.NONE -> true
            WeaponSortMode.VALUE_BORDERS -> ValueBordersIntegration.sortAvailable && RefitSettings.valueBordersSort
            else -> mode in RefitSettings.weaponSortModes
        }
    }
}
