/*
 * Passes a weapon only the first time the shared set sees it, because add returns false for
 * duplicates.
 */
package calvavo.features.picker

import com.fs.starfarer.api.combat.WeaponAPI

internal class InstalledWeaponIdentityFilter(
    private val identities: MutableSet<WeaponAPI>,
) : (WeaponAPI) -> Boolean {
    override fun invoke(weapon: WeaponAPI): Boolean {
        return identities.add(weapon)
    }
}
