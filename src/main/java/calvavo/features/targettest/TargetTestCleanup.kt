/*
 * Tears down a target test round, where each step runs through `attempt` so one failure never
 * stops the rest. `removeRound` hands player control to the observer, then removes projectiles,
 * missiles and both ships. `release` unregisters the plugin and its listener. Failures accumulate
 * across every call on one instance, and `requireSuccess` turns them into one exception, so it
 * belongs after all teardown calls.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.CombatEngineAPI
import com.fs.starfarer.api.combat.CombatEntityAPI
import com.fs.starfarer.api.combat.EveryFrameCombatPlugin
import com.fs.starfarer.api.combat.ShipAPI

internal class TargetTestCleanup {
    private val mutableFailures = ArrayList<Failure>()
    val failures: MutableList<Failure> get() = mutableFailures

    data class Failure(val step: String, val error: Exception)

    /**
     * Any Exception is recorded under its step name and swallowed. Throwables that are not
     * Exceptions still propagate.
     */
    fun attempt(step: String, action: () -> Unit) {
        try {
            action()
        } catch (error: Exception) {
            mutableFailures.add(Failure(step, error))
        }
    }

    fun removeRound(
        combat: CombatEngineAPI,
        observer: ShipAPI?,
        shooter: ShipAPI?,
        target: ShipAPI?
    ) {
        // This must run before the shooter is removed, because `remove` refuses to remove the
        // current player ship. With no observer, this step and the later shooter removal are both
        // recorded as failures.
        attempt("player-transfer") {
            if (shooter != null && combat.playerShip === shooter) {
                checkNotNull(observer) { "Observer unavailable" }
                combat.setPlayerShipExternal(observer)
                check(combat.playerShip === observer) { "Player transfer did not take effect" }
            }
        }

        val projectiles = ArrayList<CombatEntityAPI>()
        // Both lists are copied before anything is removed. Missiles already present in the
        // projectile list are skipped by identity, so no entity is removed twice.
        attempt("projectile-snapshot") { projectiles.addAll(combat.projectiles.toList()) }
        attempt("missile-snapshot") {
            combat.missiles.toList().forEach { missile ->
                if (projectiles.none { it === missile }) {
                    projectiles.add(missile)
                }
            }
        }
        projectiles.forEach { remove(combat, it, "remove-projectile") }

        shooter?.let { remove(combat, it, "remove-shooter") }
        target?.let { remove(combat, it, "remove-target") }
    }

    fun removeAuxiliaries(combat: CombatEngineAPI, auxiliaries: List<ShipAPI>) {
        auxiliaries.toList().forEach { remove(combat, it, "remove-auxiliary") }
    }

    fun release(combat: CombatEngineAPI, plugin: EveryFrameCombatPlugin, releaseCombat: Boolean) {
        attempt("remove-listener") {
            combat.listenerManager.apply {
                removeListener(plugin)
                check(!hasListener(plugin)) { "Damage listener remains registered" }
            }
        }
        // Combat-end blocking is only lifted on request, and `complete` never requests it.
        if (releaseCombat) {
            attempt("release-combat-end") { combat.setDoNotEndCombat(false) }
        }
        attempt("remove-plugin") { combat.removePlugin(plugin) }
    }

    fun requireSuccess() {
        if (failures.isEmpty()) {
            return
        }
        // For example, failures at remove-shooter and remove-plugin produce the message
        // "[remove-shooter, remove-plugin]". The first error becomes the cause and the second is
        // suppressed.
        val exception = IllegalStateException("Target test cleanup failed: ${failures.map { it.step }}", failures.first().error)
        failures.drop(1).forEach { exception.addSuppressed(it.error) }
        throw exception
    }

    fun complete(
        combat: CombatEngineAPI,
        plugin: EveryFrameCombatPlugin,
        afterRelease: () -> Unit
    ) {
        release(combat, plugin, false)
        // `afterRelease` runs only if no step on this instance has failed, including earlier
        // `removeRound` steps.
        requireSuccess()
        afterRelease()
    }

    private fun remove(combat: CombatEngineAPI, entity: CombatEntityAPI, step: String) {
        attempt(step) {
            // An entity already out of play counts as success. Otherwise the entity is removed and
            // checked to be gone.
            if (!combat.isEntityInPlay(entity)) {
                return@attempt
            }
            check(combat.playerShip !== entity) { "Refusing to remove the current player ship" }
            combat.removeEntity(entity)
            check(!combat.isEntityInPlay(entity)) { "Entity remains in play" }
        }
    }
}
