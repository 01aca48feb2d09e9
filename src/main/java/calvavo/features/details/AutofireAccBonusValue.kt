/*
 * Reads a weapon spec's autofire accuracy bonus afresh on every call, as a float-returning
 * function.
 */
package calvavo.features.details

import com.fs.starfarer.api.loading.WeaponSpecAPI

internal class AutofireAccBonusValue(
    private val spec: WeaponSpecAPI
) : () -> Float {
    override fun invoke(): Float = spec.getAutofireAccBonus()
}
