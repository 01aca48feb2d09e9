/*
 * Tracks one round of a weapon test in combat and, at the round's end, turns the collected state
 * into a report. The fields hold the shooter, target, weapon and observer ships, two damage totals
 * (the firing window and the settling tail after it), a damage ledger, a DPS series, an ordnance
 * snapshot and optional air-defense and accuracy trackers. report() first enforces the carrier
 * precondition. It then emits a diagnostic "round-result" map through observe and posts two
 * messages to the combat UI. Finally it returns a TargetTestRoundResult, so it needs run, weapon
 * and shooter set beforehand.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin
import com.fs.starfarer.api.combat.CombatEngineAPI
import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.combat.listeners.DamageListener
import calvavo.localization.I18n

/**
 * Being both a per-frame combat plugin and a damage listener lets one object keep every round's
 * state in its own fields.
 */
internal class TargetTestCombat : BaseEveryFrameCombatPlugin(), DamageListener {
    /**
     * Excluded from the report's unrelatedShips list, along with shooter, target, air-defense
     * craft and auxiliary sources.
     */
    private var observer: ShipAPI? = null
    /**
     * Must be assigned before report runs, or the lateinit access throws; round 0 is labelled side
     * A, any other round side B.
     */
    private lateinit var run: TargetTestRun
    /**
     * When the profile has a wing, report requires a non-null air tracker that observed at least
     * one fighter.
     */
    private var profile = TargetTestProfile.ALL_ACTIVE
    private val coverage = TargetTestDamageCoverage()
    private var targetResets = 0
    private var attackAngle = TargetTestAttackAngle.HOST_FRONT
    /**
     * Left null when accuracy is not tracked, which makes the report and the returned result carry
     * null for it.
     */
    private var accuracy: TargetTestAccuracy? = null
    /**
     * report clears this after the round-result map has captured it, so a stale observation never
     * leaks into the next round.
     */
    private var firingObservation: TargetTestFiringObservation? = null
    /**
     * Besides feeding the result, owns() decides which ships are left out of unrelatedShips.
     */
    private var air: TargetTestAirDefense? = null
    private var targetMode = TargetTestTarget.EMPTY_HULL
    private var shooter: ShipAPI? = null
    private var target: ShipAPI? = null
    private var weapon: WeaponAPI? = null
    /**
     * Damage from the firing window; tail holds damage landing afterward, and the two are reported
     * and captured separately.
     */
    private var damage = TargetTestDamage()
    private var tail = TargetTestDamage()
    private val liveDamage = TargetTestLiveDamage()
    private val liveOverlay = TargetTestLivePanel()
    private val dpsSeries = TargetTestDpsSeries()
    private val damageLedger = TargetTestDamageLedger()
    /**
     * Ammo consumed is initialAmmo minus the weapon's current ammo, e.g. 20 at start and 5 left
     * gives 15.
     */
    private var initialAmmo = 0
    private var firingSeconds = 0f
    private var settlingSeconds = 0f
    /**
     * Stays null until firing is first observed, and is reported as null in that case.
     */
    private var firstFiringSeconds: Float? = null
    /**
     * Reported as id:hullId strings and kept out of unrelatedShips.
     */
    private val auxiliarySources: MutableList<ShipAPI> = ArrayList()
    /**
     * Starts with all counts at zero; its count, auxiliaries, projectiles, missiles and beams fill
     * the tail-residual fields of the report.
     */
    private var ordnance = TargetTestOrdnance.Snapshot(0, 0, 0, 0)
    private var damageEvents = 0
    private var tailDamageEvents = 0
    /**
     * Null when the target was not killed during the round; passed through unchanged to the
     * result.
     */
    private var killSeconds: Float? = null

    private fun report(combat: CombatEngineAPI): TargetTestRoundResult {
        // A carrier profile must have launched fighters before its round can be reported.
        if (profile.wing != null) {
            // Throws IllegalStateException if a carrier profile runs without an air-defense
            // tracker.
            val air = checkNotNull(this.air)
            // A carrier round with zero observed fighters fails here, before anything is reported.
            check(air.result().observed > 0) { "air_defense_carrier_no_fighters_launched" }
        }
        // Built before the UI messages and the result, while firingObservation still holds this
        // round's value.
        observe("round-result", mapOf(
            "round" to run.round,
            "weapon" to run.sample.weaponId,
            "kind" to run.sample.kind.name,
            "side" to if (run.round == 0) "A" else "B",
            "targetMode" to targetMode.name,
            "profile" to profile.name,
            "attackAngle" to attackAngle.name,
            "firingSeconds" to firingSeconds,
            "firstFiringObservedSeconds" to firstFiringSeconds,
            "firingDriver" to firingDriver,
            "firingObservation" to firingObservation?.fields(),
            "modAccounting" to accounting.diagnostics(),
            "damageLedger" to damageLedger.snapshot().let { ledger ->
                mapOf(
                    "entries" to ledger.entries.size,
                    "excludedDamage" to ledger.excludedDamage(),
                    "excludedReasons" to ledger.entries
                        .filter { it.excluded != null }
                        .groupingBy { it.excluded ?: "UNSPECIFIED" }
                        .eachCount(),
                    "excludedSources" to ledger.entries
                        .filter { it.excluded != null }
                        .groupingBy { it.sourceId ?: "UNSPECIFIED" }
                        .eachCount(),
                    "overflow" to ledger.shieldOverflow,
                    "negativeShield" to ledger.negativeShieldEvents,
                    "continuousDamage" to ledger.continuousDamage(),
                    "duplicates" to ledger.duplicateReports,
                    "rejected" to ledger.rejectedReports,
                    "clarified" to ledger.entries.count { it.clarified },
                    "origins" to TargetTestDamageLedger.Origin.entries.associate {
                        // Every Origin entry gets a key even when its damage is zero, so the map's
                        // keys are the same each round.
                        it.name to ledger.damage(it)
                    },
                    "evidence" to TargetTestDamageLedger.Evidence.entries.associate {
                        // As with origins, every Evidence entry appears as a key, whatever the
                        // round's evidence.
                        it.name to ledger.evidence(it)
                    }
                )
            },
            "interceptorCandidates" to air?.candidateCount(),
            "dpsSamples" to dpsSeries.snapshot().size,
            "dpsWindowSeconds" to 0.5f,
            "settlingSeconds" to settlingSeconds,
            "settlingTimedOut" to run.settlingTimedOut,
            "longTailEnabled" to run.sample.observeTail,
            "tailTruncated" to run.settlingTruncated,
            "tailResiduals" to ordnance.count,
            "remainingAuxiliaries" to ordnance.auxiliaries,
            "auxiliarySources" to auxiliarySources.map { "${it.id}:${it.hullSpec?.hullId}" },
            // Ships that are neither test participants, air-defense craft nor known auxiliary sources.
            "unrelatedShips" to combat.ships.filter { ship ->
                ship !== shooter &&
                    ship !== target &&
                    ship !== observer &&
                    air?.owns(ship) != true &&
                    auxiliarySources.none { it === ship }
            }.map {
                "${it.id}:${it.hullSpec?.hullId}"
            },
            "remainingProjectiles" to ordnance.projectiles,
            "remainingMissiles" to ordnance.missiles,
            "remainingActiveBeams" to ordnance.beams,
            "liveDamageHits" to liveDamage.hits,
            "floatingBursts" to liveDamage.bursts,
            "livePanelRenderCalls" to liveOverlay.renderCalls,
            "singleHitMean" to liveDamage.singleHitMean,
            "singleHitMax" to liveDamage.singleHitMax,
            "damageEvents" to damageEvents,
            "tailDamageEvents" to tailDamageEvents,
            "hullDamage" to damage.hull,
            "armorDamage" to damage.armor,
            "shieldDamage" to damage.shield,
            "empDamage" to damage.emp,
            "tailHullDamage" to tail.hull,
            "tailEmpDamage" to tail.emp,
            "tailArmorDamage" to tail.armor,
            "tailShieldDamage" to tail.shield,
            "targetResets" to targetResets,
            "airDefense" to air?.result()?.fields(),
            "airProgress" to air?.progress(),
            "airObservations" to air?.observations(combat),
            "accuracy" to accuracy?.result()?.fields(),
            "rejectedDamageValues" to (damage.rejectedValues + tail.rejectedValues),
            "rejectedDamageDiagnostics" to mapOf(
                "window" to damage.rejectionDiagnostics(),
                "tail" to tail.rejectionDiagnostics()
            ),
            "killSeconds" to killSeconds,
            "usesAmmo" to checkNotNull(weapon).usesAmmo(),
            "initialAmmo" to initialAmmo,
            "endingAmmo" to checkNotNull(weapon).ammo,
            "ammoConsumed" to initialAmmo - checkNotNull(weapon).ammo,
            "endingFlux" to checkNotNull(shooter).fluxTracker.currFlux,
            "endingOverloaded" to checkNotNull(shooter).fluxTracker.isOverloaded
        ))
        // Cleared only after the round result has recorded it.
        firingObservation = null
        // Same A/B rule as the round-result map, so the UI labels match the diagnostics.
        val side = if (run.round == 0) "A" else "B"
        // Looks up the display name from the weapon spec, so the message shows that name rather
        // than the id.
        val weaponName = Global.getSettings().getWeaponSpec(run.sample.weaponId).weaponName
        // The safe call skips both messages when no combat UI exists, while the returned result is
        // still produced.
        combat.combatUI?.addMessage(0, I18n.text(
            "targetTest.result",
            "side" to side,
            "weapon" to weaponName,
            "hull" to reportShown(damage.hull),
            "armor" to reportShown(damage.armor),
            "shield" to reportShown(damage.shield),
            "emp" to reportShown(damage.emp)
        ))
        // The tail message also shows ammo consumed, computed the same way as ammoConsumed in the
        // diagnostics.
        combat.combatUI?.addMessage(0, I18n.text(
            "targetTest.result.tail",
            "side" to side,
            "hull" to reportShown(tail.hull),
            "armor" to reportShown(tail.armor),
            "shield" to reportShown(tail.shield),
            "emp" to reportShown(tail.emp),
            "ammo" to (initialAmmo - checkNotNull(weapon).ammo)
        ))
        // Arguments are positional, so their order must match the TargetTestRoundResult
        // constructor. Rejected damage is summed over the window and the tail, and the window's
        // rejected amount becomes null when it is flagged unknown.
        return TargetTestRoundResult(
            run.sample.weaponId,
            TargetTestChannels.capture(damage),
            TargetTestChannels.capture(tail),
            firingSeconds,
            settlingSeconds,
            checkNotNull(weapon).usesAmmo(),
            initialAmmo,
            checkNotNull(weapon).ammo,
            killSeconds,
            run.settlingTruncated,
            ordnance.count,
            targetResets,
            damage.rejectedValues + tail.rejectedValues,
            air?.result(),
            accuracy?.result(),
            dpsSeries.snapshot(),
            damageLedger.snapshot(),
            // Rejected damage is only reported when its amount is known.
            if (damage.unknownRejectedDamage) null else damage.rejectedDamage,
            coverage.unexplained,
            coverage.unknown,
            accounting.snapshot()
        )
    }

}
