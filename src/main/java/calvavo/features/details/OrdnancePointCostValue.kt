/*
 * Reads a weapon spec's ordnance point cost on every call, passing null as its argument.
 */
package calvavo.features.details

import com.fs.starfarer.api.loading.WeaponSpecAPI

internal class OrdnancePointCostValue(
    private val spec: WeaponSpecAPI
) : () -> Float {
    override fun invoke(): Float = spec.getOrdnancePointCost(null)
}
