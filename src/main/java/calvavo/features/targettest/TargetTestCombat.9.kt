/*
 * Runs one target test inside combat as a per-frame plugin that also listens for damage, holding
 * the shooter, target, weapon and the damage bookkeeping for the run. Queued damage reports are
 * moved into the ledger only during the firing, settling or cleanup phases, and only when the hit
 * ship belongs to the test. Damage candidates are rebuilt from the projectiles, missiles and lit
 * beams fired by the shooter or its auxiliaries. Cleanup tears everything down in guarded steps,
 * so one failing step does not stop the rest.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin
import com.fs.starfarer.api.combat.CombatEngineAPI
import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.combat.listeners.DamageListener
import kotlin.Lazy
import calvavo.geometry.LayoutRect
import java.util.IdentityHashMap

class TargetTestCombat : BaseEveryFrameCombatPlugin(), DamageListener {

    internal lateinit var run: TargetTestRun
    internal lateinit var profile: TargetTestProfile
    /**
     * Keyed by object identity, not equals, so each ship instance keeps its own adapter list;
     * every adapter gets its own cleanup attempt.
     */
    private val compatibilityTargets = IdentityHashMap<ShipAPI, List<TargetTestCompatibility.Adapter>>()
    private var replaceTarget: (() -> ShipAPI)? = null
    private var accuracy: TargetTestAccuracy? = null
    private var firingObservation: TargetTestFiringObservation? = null
    private var waypointRoute: TargetTestWaypointRoute? = null
    private var air: TargetTestAirDefense? = null
    internal var shooter: ShipAPI? = null
    internal var target: ShipAPI? = null
    private var weapon: WeaponAPI? = null
    private val liveDamage = TargetTestLiveDamage()
    private var livePanel: List<String> = emptyList()
    private val liveOverlay = TargetTestLivePanel()
    private val damageLedger = TargetTestDamageLedger()
    /**
     * Lazy, so cleanup can close the accounting only if something actually created it, instead of
     * building one just to close it.
     */
    private val accountingState: Lazy<TargetTestAccounting> = lazy { TargetTestAccounting() }
    private val damageGate = TargetTestDamageGate()
    private val damageReports = TargetTestDamageReports.Queue()
    private val damageCandidates = TargetTestDamageCandidates()
    /**
     * Holds the frame to restore and whether the viewport was under external control before the
     * test.
     */
    private var savedViewport: Pair<LayoutRect, Boolean>? = null
    private val auxiliarySources = mutableListOf<ShipAPI>()
    private lateinit var ordnance: TargetTestOrdnance.Snapshot

    /**
     * Each step runs through cleanup.attempt, so a failure is recorded and the later steps still
     * run; callers read the returned failures.
     */
    internal fun cleanup(combat: CombatEngineAPI): TargetTestCleanup {
        firingObservation = null
        val cleanup = TargetTestCleanup()
        cleanup.attempt("accounting-close") {
            if (accountingState.isInitialized()) getAccounting().close()
        }
        // Read and clear the saved viewport before restoring it, so a second cleanup call never
        // restores it again, even if this restore fails.
        val viewport = savedViewport
        savedViewport = null
        viewport?.let { (frame, external) ->
            cleanup.attempt("viewport-restore") { combat.restoreViewport(frame) }
            cleanup.attempt("viewport-control-restore") {
                combat.viewport.isExternalControl = external
            }
        }
        cleanup.attempt("moving-waypoint-cleanup") {
            waypointRoute?.close()
            waypointRoute = null
        }
        // Iterates a copy of the entries, so an adapter's cleanup can change the map without
        // disturbing the loop.
        compatibilityTargets.entries.toList().forEach { (ship, adapters) ->
            adapters.forEach { adapter ->
                cleanup.attempt("adapter-cleanup:${adapter.id}") {
                    adapter.cleanup(this, ship)
                }
            }
        }
        compatibilityTargets.clear()
        cleanup.attempt("damage-reports-release") {
            damageReports.close()
            // Only drop the shared entry if it still points at this queue.
            if (combat.customData["calvavo.target-test.damage-reports"] === damageReports) {
                combat.customData.remove("calvavo.target-test.damage-reports")
            }
        }
        cleanup.attempt("damage-state-release") {
            damageReports.pending.clear()
            damageLedger.finishFrame()
            damageCandidates.clear()
            damageGate.clear()
        }
        // The isInitialized check lets cleanup run even when no run was ever assigned.
        if (::run.isInitialized && run.sample.variantId == "calvavo_target_platform") {
            cleanup.attempt("auxiliary-cleanup") { auxiliaryCleanup(cleanup, combat, this) }
        }
        cleanup.attempt("air-cleanup") { air?.cleanup(combat, cleanup) }
        cleanup.attempt("live-overlay-release") {
            liveDamage.clear()
            livePanel = emptyList()
            liveOverlay.close()
        }
        cleanup.attempt("round-cleanup") { roundCleanup(cleanup, combat, this) }
        // waypointRoute and firingObservation are cleared whatever happens, but these references
        // are cleared only when every attempt succeeded.
        if (cleanup.failures.isEmpty()) {
            auxiliarySources.clear()
            shooter = null
            target = null
            weapon = null
            air = null
            replaceTarget = null
            accuracy = null
        }
        return cleanup
    }

    /**
     * Pending reports are copied and cleared first, so reports that arrive outside the accepted
     * phases are dropped rather than kept for later.
     */
    private fun drainDamageReports() {
        val pending = damageReports.pending.toList()
        damageReports.pending.clear()
        if (!::run.isInitialized ||
            run.phase !in setOf(
                TargetTestRun.Phase.FIRING,
                TargetTestRun.Phase.SETTLING,
                TargetTestRun.Phase.CLEANUP,
            )
        ) {
            return
        }
        pending.forEach { report ->
            val owned = if (profile.airDefense) {
                air?.owns(report.target) == true
            } else {
                report.target === target || damageLedger.knowsFrameTarget(report.target)
            }
            if (!owned) {
                // Unowned reports are counted as rejected instead of being silently skipped.
                damageLedger.rejectReport()
                return@forEach
            }
            damageLedger.report(
                report.id,
                report.source,
                report.target,
                report.weapon,
                report.channels,
                run.phase != TargetTestRun.Phase.FIRING,
            )
        }
    }

    private fun refreshDamageCandidates(combat: CombatEngineAPI) {
        // Shooter first, then any auxiliaries; a null shooter just leaves it out of the list.
        val own = listOfNotNull(shooter) + auxiliaries(combat)
        val projectileCandidates = (combat.projectiles + combat.missiles).mapNotNull { projectile ->
            val source = projectile.source ?: return@mapNotNull null
            // Sources are matched by identity, so only ships in this exact list count.
            if (own.none { it === source }) {
                return@mapNotNull null
            }
            TargetTestDamageCandidates.Candidate(
                source,
                projectile.weapon?.id,
                projectile.location.x,
                projectile.location.y,
            )
        }
        // Beams with zero brightness are skipped, and a beam's candidate position is its end
        // point.
        val beamCandidates = combat.beams.filter { it.brightness > 0f }.mapNotNull { beam ->
            val source = beam.source ?: return@mapNotNull null
            if (own.none { it === source }) {
                return@mapNotNull null
            }
            TargetTestDamageCandidates.Candidate(
                source,
                beam.weapon?.id,
                beam.to.x,
                beam.to.y,
            )
        }
        damageCandidates.rebuild(projectileCandidates + beamCandidates)
    }

    internal fun auxiliaries(combat: CombatEngineAPI): List<ShipAPI> {
        // Only the target platform variant brings auxiliary sources.
        return if (run.sample.variantId == "calvavo_target_platform") {
            // With the platform variant this needs run and shooter set; checkNotNull throws
            // IllegalStateException if shooter is null.
            TargetTestOrdnance.discover(combat, checkNotNull(shooter), auxiliarySources)
        } else {
            emptyList()
        }
    }

}
