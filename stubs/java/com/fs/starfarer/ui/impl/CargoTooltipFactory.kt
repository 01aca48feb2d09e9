/*
 * Stand-in for the game's internal com.fs.starfarer.ui.impl.CargoTooltipFactory (the game cannot be
 * had here): makes the tooltip of a cargo item, a weapon or a fighter wing, holding its spec. The
 * game names both static factory methods `super` (five arguments for a wing, eight for a weapon), a
 * name Java cannot declare, hence Kotlin. What the other arguments mean is not known from the mod
 * (it passes null, a count of 1 and true), so they are only taken.
 */
package com.fs.starfarer.ui.impl

import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import com.fs.starfarer.coreui.refit.WeaponRowTooltip
import com.fs.starfarer.coreui.refit.WingRowTooltip

class CargoTooltipFactory {
    companion object {
        private const val WIDTH = 400f

        @JvmStatic
        fun `super`(stack: Any?, wing: FighterWingSpecAPI, count: Int, source: Any?, withDescription: Boolean): StandardTooltipV2 =
            WingRowTooltip(wing, WIDTH)

        @JvmStatic
        fun `super`(
            weapon: WeaponSpecAPI,
            a: Any?,
            b: Any?,
            c: Any?,
            d: Any?,
            e: Any?,
            f: Any?,
            withDescription: Boolean,
        ): StandardTooltipV2 = WeaponRowTooltip(weapon, WIDTH)
    }
}
