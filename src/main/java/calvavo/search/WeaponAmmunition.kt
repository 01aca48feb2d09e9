/*
 * Sorts a weapon spec's ammo behaviour into four kinds. A spec read that throws, or any invalid
 * value, counts as unknown.
 */
package calvavo.search

import com.fs.starfarer.api.loading.WeaponSpecAPI

enum class WeaponAmmunition {
    UNLIMITED,
    FINITE,
    REGENERATING,
    UNKNOWN;

    companion object {
        fun classify(usesAmmo: Boolean?, capacity: Int?, recovery: Float?): WeaponAmmunition = when {
            usesAmmo == false -> UNLIMITED
            // A weapon that uses ammo but has a null or non-positive capacity, such as maxAmmo 0,
            // is UNKNOWN.
            usesAmmo != true || capacity == null || capacity <= 0 -> UNKNOWN
            recovery == null || !recovery.isFinite() || recovery < 0f -> UNKNOWN
            // Any positive recovery rate, such as 0.5, means REGENERATING. Exactly zero means
            // FINITE.
            recovery > 0f -> REGENERATING
            else -> FINITE
        }

        fun read(spec: WeaponSpecAPI): WeaponAmmunition {
            val usesAmmo = runCatching { spec.usesAmmo() }.getOrNull()
            if (usesAmmo == false) return UNLIMITED
            return classify(
                usesAmmo,
                runCatching { spec.maxAmmo }.getOrNull(),
                runCatching { spec.ammoPerSecond }.getOrNull(),
            )
        }
    }
}
