/*
 * Keeps a target-test ship standing between hits. refill restores hull, flux and armor and raises
 * the shield according to the selected TargetTestTarget mode. isolateDeath removes the ship's
 * death explosion, and needsReplacement reports when the ship can no longer be refilled.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.ShipAPI

internal object TargetTestSustain {
    const val CAPACITY = 40_000f
    const val FLUX_CAPACITY = 1_000_000_000_000f
    fun resetFlux(ship: ShipAPI) {
        ship.fluxTracker.setHardFlux(0f)
        ship.fluxTracker.setCurrFlux(0f)
        ship.fluxTracker.stopOverload()
        ship.fluxTracker.stopVenting()
    }
    fun isolateDeath(ship: ShipAPI) {
        ship.mutableStats.dynamic
            .getStat("explosion_damage_mult")
            .modifyMult("calvavo-target-death", 0f)
        ship.mutableStats.dynamic
            .getStat("explosion_radius_mult")
            .modifyMult("calvavo-target-death", 0f)
        ship.setExplosionScale(0f)
        ship.setNoDamagedExplosions(true)
    }

    /**
     * True for dead or hulked ships and for hitpoints that are zero, negative, NaN or infinite.
     */
    fun needsReplacement(ship: ShipAPI): Boolean =
        !ship.isAlive ||
            ship.isHulk ||
            !ship.hitpoints.isFinite() ||
            ship.hitpoints <= 0f

    fun refill(ship: ShipAPI, mode: TargetTestTarget) {
        ship.maxHitpoints = CAPACITY
        ship.hitpoints = CAPACITY
        resetFlux(ship)
        // STRUCTURE mode skips this, so its armor stays at the zero that configure set.
        if (!mode.zeroArmor) {
            val grid = ship.armorGrid
            for (x in grid.grid.indices) {
                for (y in grid.grid[x].indices) {
                    grid.setArmorValue(x, y, grid.maxArmorInCell)
                }
            }
        }
        if (mode.shieldEnabled) {
            ship.shield?.toggleOn()
        }
    }
}
