/*
 * Counts what a test shooter still has in play. discover grows a caller-owned list of ships
 * controlled by the shooter, so drones of drones are found too. snapshot then counts live
 * projectiles, missiles, lit beams and surviving auxiliaries from the shooter and those ships. The
 * result is a Snapshot whose hasResiduals is true while anything remains.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.CombatEngineAPI
import com.fs.starfarer.api.combat.DamagingProjectileAPI
import com.fs.starfarer.api.combat.MissileAPI
import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.combat.ShipwideAIFlags

internal object TargetTestOrdnance {
    fun discover(combat: CombatEngineAPI, shooter: ShipAPI, known: MutableList<ShipAPI>): List<ShipAPI> {
        var changed: Boolean
        // Passes repeat because a ship added in one pass can be the source of ships not yet found;
        // the loop ends after a pass that adds nothing.
        do {
            changed = false
            val sources = listOf(shooter) + known
            val deployed = sources.flatMap { it.deployedDrones.orEmpty() }
            // Deployed drones are merged in even when the engine list lacks them; a ship seen
            // twice in one pass is skipped the second time because it is already in known.
            for (ship in (combat.ships.orEmpty() + deployed)) {
                if (ship === shooter || known.any { it === ship }) continue
                // Deployed drones count directly; other ships only when controlled by a known source
                val controller = deployed.any { it === ship } || sources.any {
                    ship.droneSource === it ||
                            ship.aiFlags?.getCustom(ShipwideAIFlags.AIFlags.DRONE_MOTHERSHIP) === it
                }
                if (controller) {
                    known.add(ship)
                    changed = true
                }
            }
        } while (changed)
        // Returns a copy, so later changes to known leave it unchanged.
        return known.toList()
    }

    fun snapshot(
        combat: CombatEngineAPI,
        shooter: ShipAPI,
        auxiliaries: List<ShipAPI> = emptyList()
    ): Snapshot {
        val sources = listOf(shooter) + auxiliaries
        val entities = ArrayList<DamagingProjectileAPI>()
        // Collects in-play projectiles fired by a source, skipping ones already collected
        fun add(projectile: DamagingProjectileAPI) {
            if (combat.isEntityInPlay(projectile) &&
                sources.any { projectile.source === it || projectile.weapon?.ship === it } &&
                entities.none { it === projectile }
            ) {
                entities.add(projectile)
            }
        }
        // The identity check in add means an entity in both lists is collected once.
        combat.projectiles.forEach(::add)
        combat.missiles.forEach(::add)
        val missiles = entities.count { it is MissileAPI }
        val beams = combat.beams.count { beam ->
            sources.any { beam.source === it || beam.weapon?.ship === it } && beam.brightness > 0f
        }
        // Missiles are subtracted from the total, e.g. 5 collected with 2 missiles gives
        // projectiles 3 and missiles 2.
        return Snapshot(
            projectiles = entities.size - missiles,
            missiles = missiles,
            beams = beams,
            auxiliaries = auxiliaries.count { combat.isEntityInPlay(it) && it.isAlive }
        )
    }

    data class Snapshot(
        val projectiles: Int = 0,
        val missiles: Int = 0,
        val beams: Int = 0,
        val auxiliaries: Int = 0
    ) {
        val count: Int
            get() = projectiles + missiles + beams + auxiliaries

        val hasResiduals: Boolean
            get() = count > 0
    }
}
