/*
 * Turns a cargo stack into a kind, id and base price, or null when the stack is null, picked up,
 * empty, of no handled type, or gives a blank id or bad price; any exception while reading also
 * gives null.
 */
package calvavo.features.cargo

import com.fs.starfarer.api.campaign.CargoStackAPI
import com.fs.starfarer.api.campaign.SpecialItemData
import com.fs.starfarer.api.campaign.SpecialItemSpecAPI
import com.fs.starfarer.api.campaign.econ.CommoditySpecAPI
import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import calvavo.compatibility.ValueBorderKind

internal data class CargoTierItem(
    val kind: ValueBorderKind,
    val id: String,
    val price: Float
) {
    companion object {
        fun read(stack: CargoStackAPI): CargoTierItem? = runCatching {
            if (stack.isNull || stack.isPickedUp || !stack.size.isFinite() || stack.size <= 0f) return null
            val item = when {
                stack.isWeaponStack -> stack.weaponSpecIfWeapon?.let {
                    CargoTierItem(ValueBorderKind.WEAPON, it.weaponId, it.baseValue)
                }

                stack.isFighterWingStack -> stack.fighterWingSpecIfWing?.let {
                    CargoTierItem(ValueBorderKind.WING, it.id, it.baseValue)
                }

                stack.isCommodityStack -> stack.resourceIfResource?.let {
                    // The commodity id comes from the stack itself, while the price comes from its
                    // resource spec.
                    CargoTierItem(ValueBorderKind.COMMODITY, stack.commodityId, it.basePrice)
                }

                stack.isSpecialStack -> stack.specialItemSpecIfSpecial?.let {
                    // A special stack whose data has no id is dropped outright, returning null
                    // from read.
                    val id = stack.specialDataIfSpecial?.id ?: return null
                    CargoTierItem(ValueBorderKind.SPECIAL, id, it.basePrice)
                }

                else -> null
            }
            // NaN, infinite or negative prices are rejected, but a price of zero passes.
            item?.takeIf { it.id.isNotBlank() && it.price.isFinite() && it.price >= 0f }
        }.getOrNull()
    }
}
