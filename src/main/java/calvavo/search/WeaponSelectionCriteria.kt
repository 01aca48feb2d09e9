/*
 * Bundles the weapon filter flags with the shared common criteria.
 */
package calvavo.search

import com.fs.starfarer.api.combat.WeaponAPI

class WeaponSelectionCriteria(
    val common: CommonSelectionCriteria,
    val kind: WeaponAPI.WeaponType?,
    val projectile: Boolean,
    val beam: Boolean,
    val pd: Boolean,
    val nonPd: Boolean,
    val ammo: Boolean,
    val unlimitedAmmo: Boolean,
    val excludedReference: String?,
    favorites: Set<String>,
    val ammoRecovery: Boolean? = null,
) {
    /**
     * The set is copied, so later changes to the caller's collection do not alter these criteria.
     */
    val favorites = favorites.toSet()
}
