/*
 * Runs a single weapon test inside combat, round by round, and reports the comparison result when
 * every round is done. On the first frames it replaces the player ship with a hidden, passive,
 * invulnerable observer platform and clears every other ship from the field. Once the test surface
 * is visible, it builds a TargetTestRun from the confirmed plan. Each unpaused frame then drives
 * the run's phase: preparing, firing, settling and cleanup. During those phases it pins the
 * shooter and target in place, keeps them topped up, replaces destroyed targets and samples damage
 * and diagnostics. Damage reports arrive through the DamageListener interface and are drained at
 * the start of every frame. Any exception raised during a frame ends the test through stop.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin
import com.fs.starfarer.api.combat.CollisionClass
import com.fs.starfarer.api.combat.CombatEngineAPI
import com.fs.starfarer.api.combat.ShieldAPI
import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.combat.ShipCommand
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.combat.listeners.DamageListener
import com.fs.starfarer.api.fleet.FleetMemberType
import com.fs.starfarer.api.input.InputEventAPI
import calvavo.configuration.RefitSettings
import calvavo.localization.I18n
import org.lwjgl.util.vector.Vector2f
import java.util.IdentityHashMap

// Combat plugin that runs one target test, round by round.
class TargetTestCombat(
    private val session: TargetTestSession,
    private val initialPlan: TargetTestSelection.Confirmed,
    private val onResult: ((TargetTestComparisonResult) -> Unit)? = null,
    private val onCompleted: ((CombatEngineAPI) -> Unit)? = null
) : BaseEveryFrameCombatPlugin(), DamageListener {
    /**
     * The hidden platform that stands in as the player ship. It is null until setup runs, and it
     * is cleared again once results are delivered.
     */
    private var observer: ShipAPI? = null
    /**
     * Guards the one-time observer setup. It stays false until a player ship exists, so setup is
     * simply retried on a later frame.
     */
    private var started = false
    /**
     * Created only after the test surface is visible. Every access is guarded by isInitialized,
     * because reading a lateinit field before it is set throws.
     */
    private lateinit var run: TargetTestRun
    /**
     * Sized from the initial plan, then replaced with a fresh collector when the run is created.
     */
    private var results = TargetTestResultCollector(initialPlan.samples.size)
    /**
     * Set when the run starts; the completion step requires it to be non-null.
     */
    private var confirmedPlan: TargetTestSelection.Confirmed? = null
    /**
     * This field and the three below start from the initial plan and are reassigned from the
     * confirmed plan when the run starts.
     */
    private var targetMode: TargetTestTarget = initialPlan.target
    private var profile: TargetTestProfile = initialPlan.profile
    private var attackAngle: TargetTestAttackAngle = initialPlan.attackAngle
    private var settings: TargetTestSettings = initialPlan.settings
    /**
     * Default shooter-to-target spacing, used until the confirmed plan supplies its own distance.
     */
    private var distance = 1800f
    /**
     * The shooter, target and isolated weapon are expected to be filled in by prepare; later
     * phases read them through checkNotNull.
     */
    private var shooter: ShipAPI? = null
    private var target: ShipAPI? = null
    private var weapon: WeaponAPI? = null
    /**
     * Drives the carrier or air-defense side of the test. It is used when the profile has a wing
     * or is an air-defense profile.
     */
    private var air: TargetTestAirDefense? = null
    private var accuracy: TargetTestAccuracy? = null
    private var firingObservation: TargetTestFiringObservation? = null
    private var waypointRoute: TargetTestWaypointRoute? = null
    /**
     * Throttle state for target-selection diagnostics: seconds since the last snapshot, snapshots
     * taken so far, and the last snapshot, kept so duplicates are skipped.
     */
    private var targetSelectionClock = 0f
    private var targetSelectionEvents = 0
    private var targetSelectionPrevious: Map<String, Any?>? = null
    /**
     * Hull damage from both damage and tail feeds coverage, while the DPS series uses the damage
     * totals alone.
     */
    private var damage = TargetTestDamage()
    private var tail = TargetTestDamage()
    private val coverage = TargetTestDamageCoverage()
    /**
     * Rethrown at the top of the next frame, so a UI failure ends the test through the same stop
     * path as any other exception.
     */
    private var uiFailure: Exception? = null
    private val dpsSeries = TargetTestDpsSeries()
    private val damageLedger = TargetTestDamageLedger()
    private val damageGate = TargetTestDamageGate()
    /**
     * Seconds spent waiting for the carrier to launch; it times out at 15 s.
     */
    private var launchWait = 0f
    /**
     * Starts at -1 so that second 0 of the launch wait already differs from it and gets logged.
     */
    private var launchDiagnosticSecond = -1
    private var carrierReady = false
    private val playerPreparation = TargetTestPreparation()
    /**
     * Factory that builds a successor once the current target needs replacing.
     */
    private var replaceTarget: (() -> ShipAPI)? = null
    private var targetResets = 0
    private var firingSeconds = 0f
    private var settlingSeconds = 0f
    /**
     * Elapsed test time at the first kill; it stays null if the target is never replaced.
     */
    private var killSeconds: Float? = null
    /**
     * Counts of in-flight ordnance, refreshed every firing or settling frame; starts empty.
     */
    private var ordnance = TargetTestOrdnance.Snapshot(0, 0, 0)
    private var firstFiringSeconds: Float? = null
    /**
     * Keyed by object identity, so each ship instance keeps its own adapters, which are cleaned up
     * when that ship is removed.
     */
    private val compatibilityTargets = IdentityHashMap<ShipAPI, List<TargetTestCompatibility.Adapter>>()

    /**
     * The whole test advances from here, one combat frame at a time.
     */
    override fun advance(amount: Float, events: List<InputEventAPI>?) {
        // Nothing happens while no test session is current, and nothing happens after the session
        // closes at completion.
        val combat = session.current() ?: return
        // Once the run has reached RESULTS or FAILED, the plugin stays inert.
        if (this::run.isInitialized &&
            (run.phase == TargetTestRun.Phase.RESULTS || run.phase == TargetTestRun.Phase.FAILED)
        ) return
        // Every failure in the frame, including a rethrown UI failure or a timeout, is routed into
        // stop.
        try {
            // Pending damage reports are drained before the ledger closes the frame, so this
            // frame's totals include them.
            drainDamageReports()
            damageLedger.finishFrame()
            val currentShooter = shooter
            // Damage candidates are refreshed only once a shooter exists and the game is not
            // paused.
            if (currentShooter != null && !combat.isPaused) refreshDamageCandidates(combat)
            uiFailure?.let { throw it }
            if (!started) {
                // Setup waits for a player ship; until one exists, the frame ends here.
                val original = combat.playerShip ?: return
                // The observer is a platform with its mount slots and weapon groups cleared.
                val platformVariant = TargetTestShipVariants
                    .resolve("calvavo_pd_platform")
                    .clone()
                // The slots are copied first because clearSlot changes the collection being
                // walked.
                platformVariant.nonBuiltInWeaponSlots.toList()
                    .forEach(platformVariant::clearSlot)
                platformVariant.weaponGroups.clear()
                val platformMember = Global.getFactory()
                    .createFleetMember(FleetMemberType.SHIP, platformVariant)
                // The observer is pinned at 70% CR, both on its fleet member and on the deployed ship.
                platformMember.repairTracker.cr = 0.7f
                // Spawned for fleet side 0 at (-1500, -1500) facing 90°; the parking step below
                // moves it away every frame.
                val platform = combat.getFleetManager(0)
                    .spawnFleetMember(platformMember, Vector2f(-1500f, -1500f), 90f, 0f)
                TargetTestPresentation.quiet(platform)
                // CR is set again on the deployed ship, because the fleet member's value alone may
                // not carry over to the spawned ship.
                platform.currentCR = 0.7f
                platform.crAtDeployment = 0.7f
                // The observer takes over as the player ship so the original ship can be cleared.
                combat.setPlayerShipExternal(platform)
                observe(
                    "observer-replaced",
                    mapOf(
                        "originalHull" to original.hullSpec.hullId,
                        "observerHull" to platform.hullSpec.hullId,
                        "observerBays" to platform.numFighterBays
                    )
                )
                observer = platform
                // Keeps the battle from ending once every other ship has been removed.
                combat.setDoNotEndCombat(true)
                // Registers this plugin as a DamageListener so damage reports reach the drain at
                // the top of each frame.
                combat.listenerManager.addListener(this)
                started = true
                // Hidden, passive and invulnerable for the whole test.
                platform.setDoNotRender(true)
                platform.setShipAI(null)
                platform.collisionClass = CollisionClass.NONE
                platform.setShield(ShieldAPI.ShieldType.NONE, 0f, 1f, 0f)
                // A zero multiplier on fighter bays, together with pulling back fighters, keeps
                // the platform from launching or keeping any wings.
                platform.mutableStats.numFighterBays.modifyMult("calvavo-target-test-observer", 0f)
                platform.setPullBackFighters(true)
                platform.allWeapons.forEach { it.setForceDisabled(true) }
                platform.mutableStats.hullDamageTakenMult
                    .modifyMult("calvavo-target-test-observer", 0f)
                // Each teardown step is attempted under its own label, and requireSuccess then
                // settles the outcome of the whole initial teardown.
                val initialCleanup = TargetTestCleanup()
                // The wings are copied because allWings is changed inside the loop.
                original.allWings.toList().forEach { wing ->
                    initialCleanup.attempt("detach-original-wing") {
                        // Wing members are detached first; the wing itself is then removed from
                        // the ship and from the engine.
                        wing.wingMembers.toList().forEach { member -> wing.removeMember(member) }
                    }
                    initialCleanup.attempt("remove-original-wing") {
                        original.allWings.remove(wing)
                        combat.removeObject(wing)
                    }
                }
                // No round exists yet, so both round-specific arguments are null.
                initialCleanup.removeRound(combat, platform, null, null)
                // Removes every ship except the platform, including the original player ship. This
                // works because the platform has already taken over as the player ship.
                combat.ships.filter { it !== platform }.forEach { residual ->
                    initialCleanup.attempt("remove-scaffold") { combat.removeEntity(residual) }
                }
                initialCleanup.requireSuccess()
            }
            // Re-applied every frame: the observer targets the test target except in air-defense
            // profiles, and it is parked and kept from firing.
            observer?.let { scene ->
                scene.shipTarget = if (profile.airDefense) null else target
                // Parked outside the visible area, beyond the reach of its longest weapon.
                val viewport = combat.viewport
                // Takes the longest finite, positive weapon range. For example, ranges of 600, 900
                // and infinity give 900.
                val weaponExtent = scene.allWeapons.fold(0f) { extent, weaponSlot ->
                    val range = weaponSlot.range
                    maxOf(extent, if (range.isFinite() && range > 0f) range else 0f)
                }
                // For example, a 1920×1080 view, a 900 weapon extent and a 50 collision radius
                // give 2870, so the platform sits at (llx − 2870, lly − 2870).
                val parkingExtent = maxOf(viewport.visibleWidth, viewport.visibleHeight) +
                    weaponExtent + scene.collisionRadius
                hold(
                    scene,
                    Vector2f(viewport.llx - parkingExtent, viewport.lly - parkingExtent),
                    90f
                )
                scene.blockCommandForOneFrame(ShipCommand.FIRE)
            }
            applyPlayerControlGate(combat)
            // The run is built once, on the first frame the test surface is visible. Until then,
            // the frame stops after parking the observer.
            if (!this::run.isInitialized) {
                if (!testSurfaceVisible(combat)) return
                // The plan arrives here already confirmed.
                val confirmed = initialPlan
                confirmedPlan = confirmed
                targetMode = confirmed.target
                profile = confirmed.profile
                attackAngle = confirmed.attackAngle
                settings = confirmed.settings
                observer?.setDoNotRender(true)
                distance = confirmed.distance
                run = TargetTestRun(confirmed.samples)
                results = TargetTestResultCollector(confirmed.samples.size)
                // "b" is null when the plan holds a single sample.
                observe(
                    "selection-confirmed",
                    mapOf(
                        "a" to confirmed.samples[0].weaponId,
                        "b" to confirmed.samples.getOrNull(1)?.weaponId,
                        "roundCount" to confirmed.samples.size,
                        "targetMode" to confirmed.target.name,
                        "profile" to profile.name,
                        "attackAngle" to attackAngle.name,
                        "distance" to distance,
                        "firingSeconds" to confirmed.samples[0].firingSeconds,
                        "airCountMode" to (profile.airDefense && settings.airCountMode),
                        "threatCount" to settings.threatCount,
                        "waveCount" to settings.waveCount,
                        "preconfirmed" to true
                    )
                )
            }
            // While paused, the live damage display is advanced by zero time but still drawn, and
            // the camera still fits.
            showLiveDamage(combat, if (combat.isPaused) 0f else amount)
            fitCamera(combat)

            // Everything below is simulation, so a paused frame stops here.
            if (combat.isPaused) return
            // The firing capture is dropped as soon as diagnostics are turned off.
            if (!RefitSettings.targetTestDiagnostics) firingObservation = null

            // Target accounting is sampled every unpaused frame, in whatever phase the run is in.
            target?.let { availableTarget ->
                getAccounting().sample(availableTarget, run.phase)
            }
            when (run.phase) {
                TargetTestRun.Phase.PREPARING -> {
                    // prepare runs on the first preparation frame of a round, when no shooter is
                    // set yet.
                    if (shooter == null) prepare(combat)
                    // Carrier profiles pin both ships and refill the shooter's flux while the wing
                    // launches.
                    if (profile.wing != null) {
                        val active = checkNotNull(weapon)
                        active.setForceNoFireOneFrame(true)
                        TargetTestSustain.resetFlux(checkNotNull(shooter))
                        hold(checkNotNull(shooter), Vector2f(0f, -distance), 90f)
                        checkNotNull(target).turnOffTravelDrive()
                        hold(checkNotNull(target), attackAngle.origin(
                            checkNotNull(shooter).location,
                            distance
                        ), attackAngle.inboundFacing)
                        // Air defense advances with zero time and firing off, so nothing counts
                        // toward the firing window during the launch.
                        air?.advance(combat, 0f, false, run.sample.firingSeconds)
                        launchWait += amount
                        // Sparse carrier diagnostics: one snapshot at each of a few chosen
                        // seconds of the launch wait, not one per preparation frame.
                        val launchSecond = launchWait.toInt()
                        if (launchSecond != launchDiagnosticSecond) {
                            if (launchSecond in setOf(0, 1, 3, 5, 10, 14)) {
                                launchDiagnosticSecond = launchSecond
                                val launchState = checkNotNull(air).launchState()
                                observe(
                                    "carrier-launch-state",
                                    launchState + mapOf("round" to run.round, "waitSeconds" to launchWait)
                                )
                            }
                        }
                        if (checkNotNull(air).ready(combat)) {
                            // The ready event is logged only on the first ready frame of the
                            // round.
                            if (!carrierReady) {
                                observe(
                                    "carrier-ready",
                                    mapOf(
                                        "round" to run.round,
                                        "launchWaitSeconds" to launchWait,
                                        "fighters" to checkNotNull(air).result().observed
                                    )
                                )
                            }
                            carrierReady = true
                            // Under player control, the run's ready step is left to the
                            // preparation timer below.
                            if (settings.playerControl) Unit else run.ready()
                        } else if (launchWait >= 15f) {
                            // No launch within 15 s fails the whole test through the catch at the
                            // end.
                            throw IllegalStateException("air_defense_carrier_launch_timeout")
                        }
                    }
                    if (settings.playerControl) {
                        // Held in place with fire blocked until the preparation delay has elapsed.
                        hold(checkNotNull(shooter), Vector2f(0f, -distance), 90f)
                        checkNotNull(weapon).setForceNoFireOneFrame(true)
                        // With a wing, the player's preparation timer starts only after the
                        // carrier is ready.
                        if (profile.wing == null || carrierReady) {
                            playerPreparation.advance(amount)
                            if (playerPreparation.ready) {
                                run.ready()
                                observe(
                                    "player-test-ready",
                                    mapOf(
                                        "round" to run.round,
                                        "preparationSeconds" to playerPreparation.elapsed,
                                        "playerControlEnabled" to TargetTestPlayerControl.enabled(settings.playerControl, run.phase),
                                        "playerShipIsShooter" to (combat.playerShip === shooter)
                                    )
                                )
                            }
                        }
                    }
                }
                TargetTestRun.Phase.FIRING,
                TargetTestRun.Phase.SETTLING -> {
                    // FIRING and SETTLING share one frame body; firing only changes counters, fire
                    // blocking and diagnostics.
                    val firing = run.phase == TargetTestRun.Phase.FIRING
                    val isolatedWeapon = checkNotNull(weapon)
                    // Pinned each frame so neither ship drifts or turns away.
                    hold(checkNotNull(shooter), Vector2f(0f, -distance), 90f)
                    // Air-defense rounds need the shooter alive and keep it topped up; the
                    // attacking ship is pinned on its inbound line.
                    if (profile.airDefense) {
                        if (!checkNotNull(shooter).isAlive) {
                            throw IllegalStateException("air_defense_shooter_destroyed")
                        }
                        TargetTestSustain.refill(checkNotNull(shooter), TargetTestTarget.STRUCTURE)
                        checkNotNull(target).turnOffTravelDrive()
                        hold(checkNotNull(target), attackAngle.origin(
                            checkNotNull(shooter).location,
                            distance
                        ), attackAngle.inboundFacing)
                        // Unlike preparation, the real frame time and the firing flag are passed
                        // on here.
                        air?.advance(combat, amount, firing, run.sample.firingSeconds)
                        air?.checkTargetSelection(isolatedWeapon)
                        // Target-selection snapshots are only taken while diagnostics are enabled,
                        // at most every 0.25 s and at most 32 per run.
                        if (RefitSettings.targetTestDiagnostics) {
                            // For example, at 60 fps a snapshot is read about every 15 frames, and
                            // only snapshots that changed count toward the cap of 32.
                            targetSelectionClock += amount
                            if (targetSelectionClock >= 0.25f && targetSelectionEvents < 32) {
                                targetSelectionClock = 0f
                                // A read failure becomes a map holding the exception's class name,
                                // so diagnostics never stop the round.
                                val selection = runCatching {
                                    air?.targetSelection(isolatedWeapon).orEmpty()
                                }.getOrElse { mapOf("readFailure" to it.javaClass.simpleName) }
                                if (selection != targetSelectionPrevious) {
                                    targetSelectionPrevious = selection
                                    targetSelectionEvents += 1
                                    observe(
                                        "air-target-selection",
                                        selection + mapOf(
                                            "round" to run.round,
                                            "phase" to run.phase.name,
                                            // Sampled right after this frame's air-defense update.
                                            "samplePoint" to "after_driver_commands"
                                        )
                                    )
                                }
                            }
                        }
                        // Outside the firing window, the weapon is held silent while settling.
                        if (!firing) {
                            isolatedWeapon.setForceFireOneFrame(false)
                            isolatedWeapon.setForceNoFireOneFrame(true)
                        }
                    } else {
                        // This is a var because a destroyed target is swapped for its successor
                        // within the same frame.
                        var liveTarget = checkNotNull(target)
                        // Coverage is sampled before any replacement, so damage that killed the
                        // target is still attributed to it.
                        coverage.sample(liveTarget, liveTarget.hitpoints, damage.hull + tail.hull)
                        getAccounting().sample(
                            liveTarget,
                            run.phase,
                            unexplained = coverage.unexplained,
                            unknown = coverage.unknown
                        )
                        if (TargetTestSustain.needsReplacement(liveTarget)) {
                            val destroyedTarget = liveTarget
                            // The waypoint route belongs to the old target; clearing it lets a new
                            // route be built for the successor.
                            waypointRoute?.close()
                            waypointRoute = null
                            // Only the first kill is recorded, and it includes this frame. For
                            // example, 4.2 s of firing plus a 0.016 s frame gives 4.216.
                            killSeconds = killSeconds ?: (
                                    firingSeconds + settlingSeconds + amount
                                    )
                            // The destroyed target is removed outright before its replacement is created.
                            combat.removeEntity(destroyedTarget)
                            if (combat.isEntityInPlay(destroyedTarget)) {
                                throw IllegalStateException("Destroyed target remains in play")
                            }
                            // Per-target compatibility state leaves with the removed target.
                            compatibilityTargets.remove(destroyedTarget)
                                ?.forEach { capability -> capability.cleanup(profile, destroyedTarget) }
                            // replaceTarget must already be set by the time a target needs
                            // replacing.
                            val successor = checkNotNull(replaceTarget)()
                            liveTarget = successor
                            // Coverage restarts from the successor's full hull.
                            coverage.arm(successor, successor.hitpoints, damage.hull + tail.hull)
                            // The damage gate opens only if the successor is alive, not a hulk and
                            // has hull left.
                            damageGate.arm(
                                successor,
                                successor.isAlive && !successor.isHulk && successor.hitpoints > 0f
                            )
                            targetResets += 1
                            observe(
                                "target-replaced",
                                mapOf(
                                    "round" to run.round,
                                    "target" to liveTarget.id,
                                    "resets" to targetResets,
                                    "deathExplosionSuppressed" to true
                                )
                            )
                            // Both the shooter and the observer are pointed at the successor.
                            checkNotNull(shooter).shipTarget = liveTarget
                            observer?.shipTarget = liveTarget
                            // Missiles still locked on the destroyed target move over to its successor.
                            val transferred = combat.missiles.count { missile ->
                                TargetTestMissileRetarget.transfer(
                                    missile,
                                    checkNotNull(shooter),
                                    destroyedTarget,
                                    liveTarget
                                )
                            }
                            observe(
                                "missile-target-transferred",
                                mapOf(
                                    "round" to run.round,
                                    "transferred" to transferred,
                                    "policy" to "previous-fixture-lock-only"
                                )
                            )
                        }
                        // Sustained runs refill the target every frame, in the chosen target mode.
                        if (profile == TargetTestProfile.SUSTAINED) {
                            TargetTestSustain.refill(liveTarget, targetMode)
                        }
                        if (profile.moving) {
                            if (settings.trajectory.nativeAI) {
                                // AI is initialized on any frame where the target has none, and
                                // the event is logged only then.
                                val targetJustInitializedAI = liveTarget.shipAI == null
                                if (targetJustInitializedAI) {
                                    TargetTestFlyby.initializeAI(liveTarget, checkNotNull(shooter))
                                    observe(
                                        "moving-target-ai",
                                        mapOf(
                                            "round" to run.round,
                                            "hull" to liveTarget.hullSpec.hullId,
                                            "aiClass" to liveTarget.shipAI?.javaClass?.name,
                                            "geometryOwner" to "native-ai",
                                            "returnFire" to false
                                        )
                                    )
                                }
                                TargetTestFlyby.maintainAI(liveTarget)
                                if (settings.trajectory == TargetTestTrajectory.AI_WAYPOINT) {
                                    // The route is created lazily and then advanced with the frame
                                    // time.
                                    if (waypointRoute == null) {
                                        waypointRoute = TargetTestWaypointRoute(
                                            liveTarget,
                                            combat.getFleetManager(1),
                                            ::observe
                                        )
                                    }
                                    waypointRoute?.advance(amount)
                                }
                                // The native AI flies the target, but travel drive, ship system
                                // and venting are suppressed every frame.
                                liveTarget.turnOffTravelDrive()
                                liveTarget.blockCommandForOneFrame(ShipCommand.USE_SYSTEM)
                                liveTarget.blockCommandForOneFrame(ShipCommand.VENT_FLUX)
                                // The moving target never fires back.
                                liveTarget.blockCommandForOneFrame(ShipCommand.FIRE)
                            } else {
                                // Scripted motion is a function of total elapsed firing plus
                                // settling time, so the path continues smoothly across the phase
                                // change.
                                val cycle = firingSeconds + settlingSeconds
                                val motion = TargetTestFlyby.motion(
                                    cycle,
                                    settings.resolvedFlybySpeed(),
                                    distance,
                                    settings.trajectory
                                )
                                hold(
                                    liveTarget,
                                    motion.location,
                                    TargetTestFlyby.facing(motion.location, checkNotNull(shooter).location)
                                )
                                // The velocity is set alongside the position, so the target moves
                                // with the scripted path rather than standing still between
                                // frames.
                                liveTarget.velocity.set(motion.velocity)
                            }
                        } else {
                            // The static target sits at the origin facing 270°, straight at the
                            // shooter, which is held at (0, −distance) facing 90°. For a distance
                            // of 1800 the shooter sits at (0, −1800).
                            hold(liveTarget, Vector2f(), 270f)
                        }
                        // The shield, if any, always faces the shooter.
                        liveTarget.shield?.forceFacing(
                            TargetTestFlyby.facing(liveTarget.location, checkNotNull(shooter).location)
                        )
                        // Coverage is re-armed with this frame's hitpoints and hull total, giving
                        // the next frame's sample a fresh baseline.
                        coverage.arm(liveTarget, liveTarget.hitpoints, damage.hull + tail.hull)
                        if (!firing) {
                            isolatedWeapon.setForceFireOneFrame(false)
                            isolatedWeapon.setForceNoFireOneFrame(true)
                        }
                    }
                    accuracy?.advance(combat, amount, firing)

                    if (firing) {
                        firingObservation?.let { observed ->
                            runCatching {
                                // Reads the weapon group's autofire state; any read error marks
                                // the observation as failed instead of ending the round.
                                val group = isolatedWeapon.ship.getWeaponGroupFor(isolatedWeapon)
                                val groupAI = group?.getAutofirePlugin(isolatedWeapon)
                                observed.sample(
                                    dt = amount,
                                    weaponFiring = isolatedWeapon.isFiring,
                                    weaponCooldownRemaining = isolatedWeapon.cooldownRemaining,
                                    groupAutofiring = group?.isAutofiring ?: false,
                                    autofireTargetPresent = (
                                        groupAI?.targetShip != null ||
                                            groupAI?.targetMissile != null
                                        )
                                )
                                (combat.projectiles + combat.missiles).forEach { candidate ->
                                    if (candidate.source === shooter &&
                                        candidate.weapon === isolatedWeapon
                                    ) {
                                        observed.projectile(candidate)
                                    }
                                }
                            }.onFailure {
                                observed.readFailed()
                            }
                        }
                    }
                    // Snapshot of remaining ordnance; its hasResiduals flag feeds the run's
                    // advance.
                    ordnance = TargetTestOrdnance.snapshot(
                        combat,
                        checkNotNull(shooter),
                        auxiliaries(combat)
                    )

                    if (firing) {
                        firingSeconds += amount
                        // Tail damage is left out of the DPS total.
                        val total = damage.hull + damage.armor + damage.shield
                        // Boundary inclusive: the last sample is taken on the firing frame that
                        // reaches the firing window.
                        dpsSeries.sample(firingSeconds, total, firingSeconds >= run.sample.firingSeconds)
                        // Records when the weapon first actually reported firing, measured in
                        // firing time.
                        if (firstFiringSeconds == null && isolatedWeapon.isFiring) {
                            firstFiringSeconds = firingSeconds
                        }
                    } else settlingSeconds += amount
                    // Aircraft completion only matters in air-count mode while firing; otherwise
                    // null is passed.
                    val aircraftFinished = if (profile.airDefense && settings.airCountMode && firing) {
                        air?.finished()
                    } else null
                    run.advance(amount, false, ordnance.hasResiduals, aircraftFinished)
                    // Fire stays blocked once the round has moved on to cleanup.
                    if (run.phase == TargetTestRun.Phase.CLEANUP) {
                        isolatedWeapon.setForceFireOneFrame(false)
                        isolatedWeapon.setForceNoFireOneFrame(true)
                    }
                    // firing was read before advance, so this event fires only on the frame that
                    // moves from FIRING to SETTLING.
                    if (firing && run.phase == TargetTestRun.Phase.SETTLING) observe(
                        "settling-start",
                        mapOf(
                            "round" to run.round,
                            "weapon" to run.sample.weaponId,
                            "projectiles" to ordnance.projectiles,
                            "missiles" to ordnance.missiles,
                            "activeBeams" to ordnance.beams,
                            "minimumSeconds" to run.sample.minimumSettlingSeconds,
                            "maximumSeconds" to run.sample.maximumSettlingSeconds,
                            "boundedTail" to run.sample.boundedTail
                        )
                    )
                }
                TargetTestRun.Phase.CLEANUP -> {
                    // Remaining floating damage is flushed before the round is reported, so the
                    // record holds the final totals.
                    flushFloatingDamage(combat, 0f, true)
                    val record = report(combat)
                    // The round is reported before cleanup, so the record reflects the ships
                    // before they are removed.
                    val cleanup = cleanup(combat)
                    observe(
                        "round-cleanup",
                        mapOf(
                            "round" to run.round,
                            "failures" to cleanup.failures.map { it.step },
                            "observerIsPlayer" to (combat.playerShip === observer)
                        )
                    )
                    // Failures are logged first, then enforced.
                    cleanup.requireSuccess()
                    // The round number is captured before cleaned, which may advance the run to
                    // the next round.
                    val completedRound = run.round
                    run.cleaned()
                    results.cleaned(completedRound, record)
                    // Reaching RESULTS means the final round is done.
                    if (run.phase == TargetTestRun.Phase.RESULTS) {
                        val completion = TargetTestCleanup()
                        // Results are delivered first. A failing completion callback is logged and
                        // shown as a message rather than routed into stop.
                        completion.complete(combat, this@TargetTestCombat) {
                            onResult?.invoke(results.complete(checkNotNull(confirmedPlan)))
                            combat.combatUI?.addMessage(0, I18n.text("targetTest.refit.complete"))
                            onCompleted?.let { completed ->
                                runCatching { completed(combat) }.onFailure {
                                    observe("refit-auto-exit-failed", mapOf("reason" to it.message))
                                    combat.combatUI?.addMessage(0, I18n.text("targetTest.refit.exitFailed"))
                                }
                            }
                        }
                        // Closing the session makes every later frame return at the session check.
                        observer = null
                        session.close()
                        releaseLocal(TargetTestCleanup())
                    }
                }
                else -> Unit
            }
        } catch (error: Exception) {
            // Any failure in the frame ends the test here, labelled as an exception.
            stop("exception", error)
        }
    }

}
