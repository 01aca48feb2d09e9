/*
 * Sets up one target-test round in combat as an every-frame plugin that also listens for damage.
 * prepare() clears the per-round trackers and spawns the test ship (the shooter). It then builds
 * the target through a stored spawner and checks the weapon under test. Next it arms the damage,
 * coverage and air-defence trackers against that target and decides whether the native autofire or
 * the player drives the weapon. Finally it logs a round-start record and either marks the run
 * ready or waits for the carrier launch.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin
import com.fs.starfarer.api.combat.CollisionClass
import com.fs.starfarer.api.combat.CombatEngineAPI
import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.combat.listeners.DamageListener
import org.lwjgl.util.vector.Vector2f
import calvavo.configuration.RefitSettings
import calvavo.localization.I18n

class TargetTestCombat : BaseEveryFrameCombatPlugin(), DamageListener {
    internal var observer: ShipAPI? = null
    private var carrierReady = false
    private var launchWait = 0f
    private val playerPreparation = TargetTestPreparation()
    private var launchDiagnosticSecond = 0
    /**
     * Set from outside before prepare() runs; reading it earlier throws
     * UninitializedPropertyAccessException, and the same holds for profile, attackAngle, settings
     * and targetMode.
     */
    internal lateinit var run: TargetTestRun
    internal lateinit var profile: TargetTestProfile
    private val coverage = TargetTestDamageCoverage()
    private var targetResets = 0
    /**
     * Holds the target spawner built in prepare(), so the same configuration can be run again
     * later without rebuilding it.
     */
    private var replaceTarget: (() -> ShipAPI)? = null
    private lateinit var attackAngle: TargetTestAttackAngle
    private lateinit var settings: TargetTestSettings
    private var accuracy: TargetTestAccuracy? = null
    private var firingObservation: TargetTestFiringObservation? = null
    private var targetSelectionClock = 0f
    private var targetSelectionPrevious: Map<String, Any?>? = null
    private var targetSelectionEvents = 0
    private var air: TargetTestAirDefense? = null
    private lateinit var targetMode: TargetTestTarget
    internal var shooter: ShipAPI? = null
    internal var target: ShipAPI? = null
    private var weapon: WeaponAPI? = null
    /**
     * damage and tail are swapped for fresh instances at each round start rather than cleared, so
     * any reference kept from a previous round goes on pointing at that round's totals.
     */
    private var damage = TargetTestDamage()
    private var tail = TargetTestDamage()
    private val liveDamage = TargetTestLiveDamage()
    private var liveRefreshSeconds = 0f
    private var livePanel: List<String> = emptyList()
    private val liveOverlay = TargetTestLivePanel()
    private val dpsSeries = TargetTestDpsSeries()
    private val damageLedger = TargetTestDamageLedger()
    private val damageGate = TargetTestDamageGate()
    private val damageReports = TargetTestDamageReports.Queue()
    private val damageCandidates = TargetTestDamageCandidates()
    private var initialAmmo = 0
    private var firingSeconds = 0f
    private var settlingSeconds = 0f
    private var firstFiringSeconds: Float? = null
    private var ordnance = TargetTestOrdnance.Snapshot()
    private var damageEvents = 0
    private var tailDamageEvents = 0
    private var killSeconds: Float? = null
    private var distance = 0f

    /**
     * Order matters: the shooter must exist before the target is spawned, because a non-air target
     * turns to face the shooter's location. The target must exist before the coverage, gate and
     * air-defence trackers are armed, since each of them captures it.
     */
    private fun prepare(combat: CombatEngineAPI) {
        accounting.reset()
        val sample = run.sample
        // The compatibility check runs again only to build the failure message, which lists the
        // rejection reasons joined together.
        check(TargetTestCompatibility.check(profile).allowed) {
            "unsupported_target:${TargetTestCompatibility.check(profile).reasons.joinToString()}"
        }
        if (sample.variantId == "calvavo_target_platform") TargetTestWeapons.validate(sample)
        // With originalMount set, the mount must be non-null or checkNotNull throws; without it
        // the fixture is always treated as a turret.
        val turretFixture = if (settings.originalMount) checkNotNull(settings.mount).turret else true
        shooter = prepareCreate(
            sample,
            combat,
            if (turretFixture && sample.variantId == "calvavo_target_platform")
                "calvavo_pd_platform" else sample.variantId,
            0,
            Vector2f(0f, -distance)
        )
        // Spawns the dummy target and configures it for the current profile
        replaceTarget = {
            prepareCreate(
                sample,
                combat,
                when {
                    profile.wing != null -> "drover_Strike"
                    profile.missile != null -> "calvavo_pd_platform"
                    else -> profile.targetVariant(settings)
                },
                1,
                if (profile.airDefense) attackAngle.origin(Vector2f(0f, -distance), distance)
                else if (profile.moving && settings.trajectory == TargetTestTrajectory.AI_WAYPOINT)
                    Vector2f(-800f, 0f)
                else if (profile.moving && !settings.trajectory.nativeAI)
                    TargetTestFlyby.motion(0f, settings.resolvedFlybySpeed(), distance, settings.trajectory).location
                else Vector2f()
            ).also { dummy ->
                dummy.allWeapons.forEach { it.setForceDisabled(true) }
                // Air-defence dummies take a zero hull-damage multiplier and lose their shield.
                // They have no collision class and are not rendered unless the profile uses a
                // wing, in which case the dummy is the visible carrier.
                if (profile.airDefense) {
                    if (profile.wing == null) dummy.setCollisionClass(CollisionClass.NONE)
                    dummy.setPhased(false)
                    dummy.facing = attackAngle.inboundFacing
                    dummy.mutableStats.hullDamageTakenMult.modifyMult("calvavo-air-source", 0f)
                    if (profile.missile != null) TargetTestTargetIsolation.isolate(dummy)
                    dummy.shield?.toggleOff()
                    dummy.setDoNotRender(profile.wing == null)
                } else if (profile == TargetTestProfile.SUSTAINED) {
                    targetMode.configure(dummy)
                    TargetTestSustain.refill(dummy, targetMode)
                } else {
                    (if (settings.shipShield) TargetTestTarget.SHIELD else TargetTestTarget.ARMOR)
                        .configure(dummy)
                }
                // Only non-air targets are turned toward the shooter; air-defence dummies keep the
                // inbound facing from attackAngle.
                if (!profile.airDefense) {
                    dummy.facing = TargetTestFlyby.facing(dummy.location, checkNotNull(shooter).location)
                    dummy.shield?.forceFacing(dummy.facing)
                }
                accounting.sample(dummy, TargetTestRun.Phase.PREPARING, true)
            }
        }
        // Later steps call checkNotNull(target), so this invocation must leave target set,
        // otherwise the round aborts with IllegalStateException.
        checkNotNull(replaceTarget).invoke()
        val testShip = checkNotNull(shooter)
        if (profile.missile != null) check(testShip.isTargetable) {
            "air_defender_not_targetable"
        }
        targetSelectionClock = 0f
        targetSelectionPrevious = null
        targetSelectionEvents = 0
        testShip.shipTarget = if (profile.airDefense) null else checkNotNull(target)
        // single() throws unless exactly one weapon matches both the sample's weapon id and its
        // slot id.
        weapon = testShip.allWeapons.single {
            it.id == sample.weaponId && it.slot.id == sample.slotId
        }
        // These two checks make the spawned weapon's beam and missile nature agree with the sample
        // kind before any firing is measured.
        check(checkNotNull(weapon).isBeam == (sample.kind == TargetTestSample.Kind.BEAM)) {
            "Unexpected test weapon kind"
        }
        check((checkNotNull(weapon).type == WeaponAPI.WeaponType.MISSILE) == (sample.kind == TargetTestSample.Kind.MISSILE)) {
            "Unexpected test missile kind"
        }
        coverage.clear()
        // Ammo is read before any firing so the count used later reflects the whole round.
        initialAmmo = checkNotNull(weapon).ammo
        damage = TargetTestDamage()
        tail = TargetTestDamage()
        coverage.arm(checkNotNull(target), checkNotNull(target).hitpoints, 0.0)
        firingSeconds = 0f
        killSeconds = null
        dpsSeries.clear()
        firingObservation = if (RefitSettings.targetTestDiagnostics)
            TargetTestFiringObservation() else null
        damageLedger.clear()
        damageGate.clear()
        // The gate is armed as live only if the target is alive, not a hulk and has hitpoints
        // above zero.
        damageGate.arm(
            checkNotNull(target),
            checkNotNull(target).isAlive && !checkNotNull(target).isHulk && checkNotNull(target).hitpoints > 0f
        )
        damageReports.begin()
        damageCandidates.clear()
        // The report queue is begun, then published in the engine's customData under a fixed key,
        // so code that only has the engine can still reach it.
        combat.customData["calvavo.target-test.damage-reports"] = damageReports
        liveDamage.clear()
        liveRefreshSeconds = 0f
        livePanel = emptyList()
        liveOverlay.close()
        settlingSeconds = 0f
        firstFiringSeconds = null
        damageEvents = 0
        tailDamageEvents = 0
        ordnance = TargetTestOrdnance.Snapshot()
        targetResets = 0
        // The air-defence tracker receives a predicate: an entity counts when damageCandidates can
        // infer a candidate at its x, y location.
        air = if (profile.airDefense) {
            TargetTestAirDefense(
                profile,
                checkNotNull(target),
                testShip,
                attackAngle,
                distance,
                settings.saturation,
                settings.threatCount.takeIf { settings.airCountMode },
                settings.waveCount,
            ) { entity -> damageCandidates.infer(entity.location.x, entity.location.y) != null }
        } else null
        // Under native autofire, the weapon must have a group and an autofire plugin, otherwise
        // the round fails with an error. The group is switched on and the observer becomes the
        // player ship. Under player control, the test ship becomes the player ship and its
        // autofire group is switched off.
        if (!settings.playerControl) {
            val group = testShip.getWeaponGroupFor(checkNotNull(weapon)) ?: error("air_defense_weapon_group_missing")
            check(group.getAutofirePlugin(checkNotNull(weapon)) != null) { "air_defense_autofire_ai_missing" }
            group.toggleOn()
            combat.setPlayerShipExternal(checkNotNull(observer))
        }
        else {
            combat.setPlayerShipExternal(testShip)
            if (settings.playerControl) testShip.getWeaponGroupFor(checkNotNull(weapon))?.toggleOff()
        }
        // The observer targets the dummy only outside air defence, which matches how the shooter's
        // target was set.
        observer?.shipTarget = if (profile.airDefense) null else target
        // Accuracy is tracked only for moving profiles; stationary rounds leave it null.
        accuracy = if (profile.moving) TargetTestAccuracy(testShip, checkNotNull(weapon)) else null
        // Records the round's full starting state. Side is "A" for round 0 and "B" for any other
        // round, and airTimeoutSeconds is logged as a fixed 90.
        observe(
            "round-start",
            mapOf(
                "round" to run.round,
                "weapon" to sample.weaponId,
                "weaponSource" to sample.weaponSource,
                "kind" to sample.kind.name,
                "defenderHullSize" to testShip.hullSpec.hullSize.name,
                "incomingAIHints" to target?.allWeapons.orEmpty()
                    .flatMap { it.spec.aiHints.orEmpty() }
                    .map { it.name }.distinct().sorted(),
                "side" to if (run.round == 0) "A" else "B",
                "targetMode" to targetMode.name,
                "profile" to profile.name,
                "attackAngle" to attackAngle.name,
                "shooterHull" to testShip.hullSpec.hullId,
                "slot" to sample.slotId,
                "slotArc" to checkNotNull(weapon).slot.arc,
                "slotAngle" to checkNotNull(weapon).slot.angle,
                "slotTurret" to checkNotNull(weapon).slot.isTurret,
                "originalMount" to settings.originalMount,
                "saturation" to settings.saturation,
                "shipShield" to settings.shipShield,
                "sustainedArmor" to settings.armor,
                "shieldEfficiency" to settings.shieldEfficiency,
                "flybySpeed" to settings.flybySpeed,
                "sourcePosition" to mapOf("x" to checkNotNull(target).location.x, "y" to checkNotNull(target).location.y),
                "usesAmmo" to checkNotNull(weapon).usesAmmo(),
                "initialAmmo" to initialAmmo,
                "distance" to distance,
                "airCountMode" to (profile.airDefense && settings.airCountMode),
                "threatCount" to settings.threatCount,
                "waveCount" to settings.waveCount,
                "airTimeoutSeconds" to 90f,
                "threatWeaponId" to profile.missile,
                "threatWingId" to profile.wing,
                "nativeAutofireAI" to !settings.playerControl,
                "playerControl" to settings.playerControl,
                "attackAngle" to attackAngle.name,
                "firingDriver" to firingDriver,
                "baseCooldown" to checkNotNull(weapon).cooldown,
                "shooterCR" to testShip.currentCR,
                "shooterDeploymentCR" to testShip.crAtDeployment,
                "shooterFlux" to testShip.fluxTracker.currFlux,
                "shooterOverloaded" to testShip.fluxTracker.isOverloaded,
                "shooterMaxFlux" to testShip.fluxTracker.maxFlux,
                "shooterFluxCapacityStat" to testShip.mutableStats.fluxCapacity.modifiedValue,
                "targetFlux" to checkNotNull(target).fluxTracker.currFlux,
                "targetOverloaded" to checkNotNull(target).fluxTracker.isOverloaded,
                "targetMaxFlux" to checkNotNull(target).fluxTracker.maxFlux,
                "targetFluxCapacityStat" to checkNotNull(target).mutableStats.fluxCapacity.modifiedValue,
                "targetCR" to checkNotNull(target).currentCR,
                "targetDeploymentCR" to checkNotNull(target).crAtDeployment,
                "carrierBays" to if (profile.wing != null) checkNotNull(target).numFighterBays else null,
                "observerHidden" to true,
                "carrierHull" to "drover".takeIf { profile.wing != null },
                "targetHull" to checkNotNull(target).hullSpec.hullId,
                "targetHitpoints" to checkNotNull(target).hitpoints,
                "targetMaxHitpoints" to checkNotNull(target).maxHitpoints,
                "targetHpUlp" to Math.ulp(checkNotNull(target).hitpoints),
                "shooterTargetsDummy" to (testShip.shipTarget === target),
                "playerTargetsDummy" to (combat.playerShip?.shipTarget === target),
                "targetArmor" to checkNotNull(target).armorGrid.armorRating,
                "targetShieldOn" to (target?.shield?.isOn ?: false),
            )
        )
        // Launch tracking is reset after the round-start record; launchDiagnosticSecond starts at
        // -1 rather than 0.
        carrierReady = false
        launchWait = 0f
        playerPreparation.reset()
        launchDiagnosticSecond = -1
        // run.ready() is called here only for rounds with no wing under native autofire. Wing
        // rounds show the preparing message instead, and player-control rounds without a wing do
        // neither here.
        if (profile.wing == null && !settings.playerControl) run.ready()
        else if (profile.wing != null)
            combat.combatUI?.addMessage(0, I18n.text("targetTest.air.preparing"))
    }

}
