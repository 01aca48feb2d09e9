/*
 * Defines the weapon picker's sort orders, each with a message key for its label and, except NONE
 * and VALUE_BORDERS, a setting key.
 */
package calvavo.features.picker

import calvavo.localization.I18n

enum class WeaponSortMode(private val messageKey: String, val settingKey: String? = null) {
    NONE("sort.default"),
    DPS("sort.dps", "calvavo_weaponSortDps"),
    DPH("sort.dph", "calvavo_weaponSortDph"),
    DPS_PER_OP("sort.dpsPerOp", "calvavo_weaponSortDpsPerOp"),
    DPH_PER_OP("sort.dphPerOp", "calvavo_weaponSortDphPerOp"),
    FLUX_PER_DAMAGE("sort.fluxPerDamage", "calvavo_weaponSortFluxPerDamage"),
    FLUX_PER_SHOT("sort.fluxPerShot", "calvavo_weaponSortFluxPerShot"),
    FLUX_PER_SECOND("sort.fluxPerSecond", "calvavo_weaponSortFluxPerSecond"),
    VALUE_BORDERS("sort.valueBorders");

    /**
     * Resolved through I18n on each read rather than stored.
     */
    val displayName: String
        get() = I18n.text(messageKey)
}
