/*
 * Runs a weapon damage test inside a combat, as a per-frame combat plugin that also takes damage
 * notifications. It is built from a confirmed plan plus optional callbacks for a result, a failure
 * message, and completion with the engine. Its only shown behaviour is init, which binds the
 * session to the combat engine. The remaining fields hold per-run state: shooter, target and
 * weapon, damage tallies, timers, counters and the saved viewport.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin
import com.fs.starfarer.api.combat.CombatEngineAPI
import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.combat.listeners.DamageListener
import java.util.IdentityHashMap
import calvavo.geometry.LayoutRect
import com.fs.starfarer.api.Global
import com.fs.starfarer.api.combat.CollisionClass
import com.fs.starfarer.api.combat.ShieldAPI
import com.fs.starfarer.api.combat.ShipCommand
import com.fs.starfarer.api.fleet.FleetMemberType
import com.fs.starfarer.api.input.InputEventAPI
import calvavo.configuration.RefitSettings
import calvavo.localization.I18n
import org.lwjgl.util.vector.Vector2f
import com.fs.starfarer.api.combat.CombatUIAPI
import com.fs.starfarer.api.combat.ViewportAPI
import com.fs.starfarer.api.combat.BeamAPI
import com.fs.starfarer.api.combat.CombatEntityAPI
import com.fs.starfarer.api.combat.DamageType
import com.fs.starfarer.api.combat.DamagingProjectileAPI
import com.fs.starfarer.api.combat.ShipwideAIFlags
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI
import calvavo.ui.style.UiPalette
import java.util.Locale
import calvavo.diagnostics.RFDebugLog
import kotlin.Lazy
import com.fs.starfarer.api.loading.VariantSource
import com.fs.starfarer.api.loading.WeaponGroupSpec
import calvavo.game.ui.NativeTargetTestHull
import calvavo.game.ui.NativeTargetTestMount
import calvavo.ui.layout.GameWindowLayout

internal class TargetTestCombat(
    private val initialPlan: TargetTestSelection.Confirmed,
    private val onResult: ((TargetTestComparisonResult) -> Unit)? = null,
    private val onFailed: ((String) -> Unit)? = null,
    private val onCompleted: ((CombatEngineAPI) -> Unit)? = null
) : BaseEveryFrameCombatPlugin(), DamageListener {

    /**
     * The session gets its own handler at construction, but can reach the engine only after init
     * binds it.
     */
    private val session = TargetTestSession(::abort)
    internal var observer: ShipAPI? = null
    private var carrierReady = false
    private var launchWait = 0f
    private val playerPreparation = TargetTestPreparation()
    private var launchDiagnosticSecond = -1
    /**
     * Reading run before it is assigned throws UninitializedPropertyAccessException, so it needs
     * an assignment before first use.
     */
    internal lateinit var run: TargetTestRun
    private var uiFailure: Exception? = null
    internal var profile: TargetTestProfile = TargetTestProfile.SUSTAINED
    private val coverage = TargetTestDamageCoverage()
    /**
     * Keys compare by reference, so two distinct ship objects that are equal() still get separate
     * adapter lists.
     */
    private val compatibilityTargets = IdentityHashMap<ShipAPI, List<TargetTestCompatibility.Adapter>>()
    private var targetResets = 0
    private var replaceTarget: (() -> ShipAPI)? = null
    private var attackAngle = TargetTestAttackAngle.FRONT
    private var settings = TargetTestSettings()
    private var accuracy: TargetTestAccuracy? = null
    private var firingObservation: TargetTestFiringObservation? = null
    private var targetSelectionClock = 0f
    private var targetSelectionPrevious: Map<String, Any?>? = null
    private var targetSelectionEvents = 0
    private var waypointRoute: TargetTestWaypointRoute? = null
    private var air: TargetTestAirDefense? = null
    private var targetMode = TargetTestTarget.STRUCTURE
    internal var shooter: ShipAPI? = null
    internal var target: ShipAPI? = null
    private var weapon: WeaponAPI? = null
    private var damage = TargetTestDamage()
    private var tail = TargetTestDamage()
    private val liveDamage = TargetTestLiveDamage()
    private var liveRefreshSeconds = 0f
    private var livePanel: List<String> = emptyList()
    /**
     * The lambda ignores both arguments and reads livePanel at call time, so assigning a new list
     * changes what the overlay shows without rebuilding it.
     */
    private val liveOverlay = TargetTestLivePanel { _, _ -> livePanel }
    private val dpsSeries = TargetTestDpsSeries()
    private val damageLedger = TargetTestDamageLedger()
    /**
     * Keeping the Lazy in its own field lets code test isInitialized() without creating the
     * accounting object.
     */
    private val accountingState = lazy { TargetTestAccounting() }
    private val accounting: TargetTestAccounting by accountingState
    private val damageGate = TargetTestDamageGate()
    private val damageReports = TargetTestDamageReports.Queue()
    private val damageCandidates = TargetTestDamageCandidates()
    private var savedViewport: Pair<LayoutRect, Boolean>? = null
    private var started = false
    private var initialAmmo = 0
    private var firingSeconds = 0f
    private var settlingSeconds = 0f
    /**
     * Null here is distinct from zero seconds, so "not yet recorded" can be told apart from a
     * value at time zero.
     */
    private var firstFiringSeconds: Float? = null
    private val auxiliarySources: MutableList<ShipAPI> = ArrayList()
    private var ordnance = TargetTestOrdnance.Snapshot()
    private var damageEvents = 0
    private var tailDamageEvents = 0
    private var killSeconds: Float? = null
    /**
     * This starts as initialPlan but is a nullable var, so it can be cleared or replaced while
     * initialPlan stays fixed.
     */
    private var confirmedPlan: TargetTestSelection.Confirmed? = initialPlan
    private var results = TargetTestResultCollector()
    private var distance = 500f

    // Who pulls the trigger during the test: the player or the game's own autofire.
    private val firingDriver: String
        get() = if (settings.playerControl) "PLAYER" else "NATIVE_AUTOFIRE"

    /**
     * The engine calls this when the plugin is added to combat.
     */
    override fun init(engine: CombatEngineAPI) {
        session.bind(engine)
    }

    // ---- from TargetTestCombat.2.kt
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
                accounting.sample(availableTarget, run.phase)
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
                        coverage.sample(liveTarget, liveTarget.hitpoints.toDouble(), damage.hull + tail.hull)
                        accounting.sample(
                            liveTarget,
                            run.phase,
                            hullNetLoss = coverage.unexplained,
                            hullUnknown = coverage.unknown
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
                            coverage.arm(successor, successor.hitpoints.toDouble(), damage.hull + tail.hull)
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
                        coverage.arm(liveTarget, liveTarget.hitpoints.toDouble(), damage.hull + tail.hull)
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
                                    amount = amount,
                                    firing = isolatedWeapon.isFiring,
                                    cooldown = isolatedWeapon.cooldownRemaining,
                                    autofire = group?.isAutofiring ?: false,
                                    aiTarget = (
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

    // ---- from TargetTestCombat.3.kt
    private var playerStatusStartedAt = -1f
    private var exitRequestedAt = -1f

    /**
     * True only with no recorded UI error, no open dialog, the HUD shown, and a combat UI that
     * shows neither the command nor the deployment screen; a null combatUI gives false.
     */
    private fun testSurfaceVisible(combat: CombatEngineAPI): Boolean {
        return uiFailure == null &&
            !combat.isUIShowingDialog &&
            combat.isUIShowingHUD &&
            combat.combatUI?.let { ui: CombatUIAPI ->
                !ui.isShowingCommandUI && !ui.isShowingDeploymentDialog
            } == true
    }

    private fun applyPlayerControlGate(combat: CombatEngineAPI) {
        // The phase is read only once run is initialized; before that, null is passed.
        if (!TargetTestPlayerControl.enabled(
                settings.playerControl,
                if (::run.isInitialized) run.phase else null
            )
        ) {
            // This lasts only one frame, so it is reapplied on every input pass while control is
            // not allowed.
            combat.combatUI?.setDisablePlayerShipControlOneFrame(true)
        }
    }

    override fun processInputPreCoreControls(
        amount: Float,
        events: List<InputEventAPI>
    ) {
        val combat = session.current() ?: return
        // Storing the error keeps a UI failure from breaking the combat frame.
        try {
            if (started) applyPlayerControlGate(combat)
        } catch (error: Exception) {
            uiFailure = error
        }
    }

    override fun renderInUICoords(viewport: ViewportAPI) {
        val combat = session.current() ?: return
        try {
            if (started && ::run.isInitialized && settings.playerControl &&
                !combat.isPaused && combat.combatUI?.isShowingCommandUI != true
            ) {
                val text = if (run.phase == TargetTestRun.Phase.PREPARING) {
                    // At elapsed 1.5 the preparing label shows; from 2.0 onward the numeral
                    // replaces it.
                    if (playerPreparation.elapsed < 2f) {
                        I18n.text("targetTest.player.preparing")
                    } else playerPreparation.numeral.toString()
                } else if (run.phase == TargetTestRun.Phase.FIRING &&
                    firingSeconds < 0.65f
                ) I18n.text("targetTest.player.start")
                else null
                // Gets null outside both windows, for example in FIRING once firingSeconds reaches
                // 0.65.
                liveOverlay.renderCountdown(text)
            }
            // The live panel ignores the playerControl setting and draws only during FIRING or
            // SETTLING.
            if (started && ::run.isInitialized &&
                run.phase in setOf(
                    TargetTestRun.Phase.FIRING,
                    TargetTestRun.Phase.SETTLING
                ) && combat.isUIShowingHUD && !combat.isUIShowingDialog &&
                combat.combatUI?.isShowingCommandUI != true
            ) liveOverlay.render()
        } catch (error: Exception) {
            uiFailure = error
        }
    }

    // ---- from TargetTestCombat.4.kt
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
        coverage.arm(checkNotNull(target), checkNotNull(target).hitpoints.toDouble(), 0.0)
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

    // ---- from TargetTestCombat.5.kt
    private fun hold(ship: ShipAPI, position: Vector2f, facing: Float) {
        if (ship === shooter && settings.playerControl) {
            TargetTestPlayerControl.restrict(ship)
        }
        TargetTestPresentation.quiet(ship)
        // && binds tighter than ||, so the target's flux is reset only in air-defense tests, while
        // the shooter and observer are always reset.
        if (ship === shooter || ship === observer || ship === target && profile.airDefense) {
            TargetTestSustain.resetFlux(ship)
        }
        // Combat readiness is pinned at 0.7 for both current and deployment values, so CR does not
        // drift between rounds.
        ship.currentCR = 0.7f
        ship.crAtDeployment = 0.7f
        ship.location.set(position)
        // Velocity and spin are zeroed after the position is set, so the ship cannot drift away
        // from the held spot.
        ship.velocity.set(0f, 0f)
        ship.facing = facing
        ship.angularVelocity = 0f
        // The target uses its system only when the profile allows it and the setting is on. A
        // fortress target also needs the ship-shield setting.
        if (ship === target && profile.supportsTargetSystem && settings.targetSystem &&
            (!profile.fortressTarget || settings.shipShield)
        ) {
            val system = ship.system
            // The system is triggered only when it is idle, has charges, is off cooldown, and the
            // ship is neither overloaded nor venting.
            if (system != null && !system.isActive && !system.isOutOfAmmo &&
                system.cooldownRemaining <= 0f && !ship.fluxTracker.isOverloaded && !ship.fluxTracker.isVenting
            ) {
                ship.useSystem()
                observe(
                    "target-system-activated",
                    mapOf("round" to run.round, "target" to ship.id, "system" to system.id),
                )
            }
        } else {
            // The block lasts one frame, so the system stays suppressed only while hold keeps
            // being called.
            ship.blockCommandForOneFrame(ShipCommand.USE_SYSTEM)
        }
        ship.blockCommandForOneFrame(ShipCommand.VENT_FLUX)
    }

    /**
     * Ignores hits unless a session is current, the hit is on the test target, and the run is
     * FIRING or SETTLING. Accuracy counts a hit only while the target is still alive.
     */
    internal fun recordDamageStart(ship: ShipAPI, hitTarget: CombatEntityAPI?, contact: Any?) {
        if (session.current() == null) return
        if (hitTarget !== target || !this::run.isInitialized ||
            run.phase != TargetTestRun.Phase.FIRING && run.phase != TargetTestRun.Phase.SETTLING
        ) {
            return
        }
        val alive = ship.isAlive && !ship.isHulk && ship.hitpoints > 0f
        damageGate.begin(ship, alive)
        if (alive) {
            accuracy?.hit(contact)
        }
    }

    override fun reportDamageApplied(
        source: Any?,
        target: CombatEntityAPI?,
        result: ApplyDamageResultAPI,
    ) {
        if (session.current() == null) return
        // In air-defense tests, damage taken by the shooter counts as an incoming hit: hull, armor
        // and shield damage are summed, and the result stops there.
        if (this::run.isInitialized && profile.airDefense && target === shooter) {
            air?.recordHit(source, result.damageToHull.toDouble() + result.totalDamageToArmor + result.damageToShields)
            return
        }
        if (this::run.isInitialized && profile.airDefense && target != null) {
            air?.observeThreat(target)
        }
        // In air-defense mode a result is kept only for targets that air owns. Otherwise it is
        // kept only for the test target.
        if (!this::run.isInitialized || target == null ||
            if (profile.airDefense) air?.owns(target) != true else target !== this.target
        ) {
            return
        }
        // Results that arrive outside FIRING and SETTLING are dropped before any ledger entry.
        val bucket = when (run.phase) {
            TargetTestRun.Phase.FIRING -> damage
            TargetTestRun.Phase.SETTLING -> tail
            else -> return
        }
        val sourceWeapon = when (source) {
            is BeamAPI -> source.weapon
            is DamagingProjectileAPI -> source.weapon
            is WeaponAPI -> source
            else -> null
        }
        // When the source itself gives no ship, the ship of the source weapon is used.
        val sourceShip = when (source) {
            is BeamAPI -> source.source
            is DamagingProjectileAPI -> source.source
            is WeaponAPI -> source.ship
            is ShipAPI -> source
            else -> null
        } ?: sourceWeapon?.ship
        // Owned damage comes from the shooter, an auxiliary source or a drone launched by the shooter.
        val obtainedOwnership = sourceShip != null && (
            sourceShip === shooter || auxiliarySources.any { it === sourceShip } ||
                shooter != null && (
                    sourceShip.droneSource === shooter ||
                        sourceShip.aiFlags?.getCustom(ShipwideAIFlags.AIFlags.DRONE_MOTHERSHIP) === shooter
                    )
            )
        // A null exclusion means the damage counts. A target that is not a ship is treated as
        // alive.
        val exclusion = damageGate.decide(
            target,
            (target as? ShipAPI)?.let { it.isAlive && !it.isHulk && it.hitpoints > 0f } ?: true,
            source === target || sourceShip === target,
            result.type == DamageType.OTHER,
            obtainedOwnership,
        )
        val point = when (source) {
            is BeamAPI -> source.to
            is DamagingProjectileAPI -> source.location
            else -> target.location
        }
        val channels = TargetTestChannels(
            result.damageToHull.toDouble(),
            result.totalDamageToArmor.toDouble(),
            result.damageToShields.toDouble(),
            result.empDamage.toDouble(),
        )
        // The weapon is inferred from the hit point only when no weapon is known and the gate
        // could not tell why the damage should be excluded.
        val inference = if (sourceWeapon == null && point != null &&
            exclusion == TargetTestDamageGate.Exclusion.UNKNOWN)
            damageCandidates.infer(point.x, point.y) else null

        // Every result reaches the ledger, excluded ones included, with the exclusion name
        // attached for later audit.
        damageLedger.callback(
            source,
            target,
            sourceWeapon?.id ?: inference?.weapon,
            when {
                sourceShip != null && sourceShip === shooter -> TargetTestDamageLedger.Origin.PRIMARY
                obtainedOwnership -> TargetTestDamageLedger.Origin.AUXILIARY
                else -> TargetTestDamageLedger.Origin.UNKNOWN
            },
            if (inference != null) TargetTestDamageLedger.Evidence.INFERRED else TargetTestDamageLedger.Evidence.DIRECT,
            channels,
            bucket === tail,
            result.overMaxDamageToShields,
            result.damageToShields,
            result.isDps || source is BeamAPI,
            exclusion?.name,
        )
        // Excluded damage stops here, so it never reaches the buckets, the floating numbers or the
        // counters.
        if (exclusion != null) return
        if (run.phase == TargetTestRun.Phase.FIRING) {
            // The checks run in order, so damage from the test weapon is labelled TEST_WEAPON even
            // though it also comes from the shooter.
            firingObservation?.damageCallback(
                when {
                    sourceWeapon === weapon -> "TEST_WEAPON"
                    sourceShip === shooter -> "SHOOTER_WITHOUT_TEST_WEAPON"
                    obtainedOwnership -> "AUXILIARY"
                    else -> "OTHER"
                },
            )
        }
        // The lambda builds a one-line description of the source, shooter and target for this
        // entry.
        bucket.add(
            result.damageToHull,
            result.totalDamageToArmor,
            result.damageToShields,
            result.empDamage,
        ) {
            mapOf("weapon" to sourceWeapon?.id, "source" to source?.javaClass?.simpleName, "ship" to sourceShip?.id,
                "shooter" to (sourceShip === shooter), "target" to (target as? ShipAPI)?.id, "type" to result.type)
        }
        // The floating number is anchored at the beam end, the projectile position, or the target
        // location.
        if (point != null) {
            liveDamage.hit(target, point.x, point.y, channels, result.isDps || source is BeamAPI)
        }
        if (run.phase == TargetTestRun.Phase.FIRING) damageEvents++ else tailDamageEvents++
    }

    /**
     * consume is passed the frame amount and the force flag, and each burst it returns becomes one
     * floating label.
     */
    private fun flushFloatingDamage(
        combat: CombatEngineAPI,
        amount: Float,
        force: Boolean = false,
    ) {
        for (burst in liveDamage.consume(amount, force)) {
            // EMP is shown alongside damage only when the burst carries some.
            val value = if (burst.emp > 0.0) {
                I18n.text(
                    "targetTest.live.floatingEmp",
                    "damage" to liveNumber(burst.damage),
                    "emp" to liveNumber(burst.emp),
                )
            } else liveNumber(burst.damage)
            val text = if (burst.continuous) {
                I18n.text("targetTest.live.beamBurst", "damage" to value)
            } else value
            // The label is drawn 25 units above the hit point at size 22.
            combat.addFloatingTextAlways(
                Vector2f(burst.x, burst.y + 25f), text, 22f, UiPalette.detailValue(),
                null, 0f, 0f, 0.15f, 0.75f, 0.45f, 1f,
            )
        }
    }

    // ---- from TargetTestCombat.6.kt
    private fun showLiveDamage(engine: CombatEngineAPI, amount: Float) {
        if (run.phase !in setOf(TargetTestRun.Phase.FIRING, TargetTestRun.Phase.SETTLING)) return
        flushFloatingDamage(engine, amount)
        liveRefreshSeconds += amount
        // && binds tighter than ||, so rows rebuild when empty, after 0.20 s, or after 0.10 s if
        // new damage is marked dirty. For example, dirty at 0.12 s rebuilds, but clean at 0.15 s
        // keeps the old rows.
        if (livePanel.isEmpty() || liveRefreshSeconds >= 0.20f || liveDamage.dirty && liveRefreshSeconds >= 0.10f) {
            val main = TargetTestChannels.capture(damage)
            val endurance = TargetTestChannels.capture(tail)
            // Example: 1500 damage over 3 s of firing gives 500; zero firing time yields 0 instead
            // of dividing by zero.
            val sustained = if (firingSeconds > 0f) main.damage / firingSeconds else 0.0
            livePanel = listOf(
                I18n.text("targetTest.live.title", "side" to if (run.round == 0) "A" else "B"),
                I18n.text("targetTest.live.summary", "damage" to liveNumber(main.damage), "dps" to liveNumber(sustained)),
                I18n.text("targetTest.live.hullArmor", "hull" to liveNumber(main.hull), "armor" to liveNumber(main.armor)),
                I18n.text("targetTest.live.shieldEmp", "shield" to liveNumber(main.shield), "emp" to liveNumber(main.emp)),
                if (profile.airDefense && settings.airCountMode) I18n.text(
                    "targetTest.air.liveProgress",
                    "packets" to (air?.result()?.packets ?: 0),
                    "pending" to ((air?.result()?.pending ?: 0) + (air?.result()?.attacks?.pending ?: 0)),
                    "seconds" to liveNumber(firingSeconds.toDouble()),
                ) else I18n.text(
                    "targetTest.live.tailValues",
                    "damage" to liveNumber(endurance.damage),
                    "emp" to liveNumber(endurance.emp),
                ),
                I18n.text(
                    "targetTest.live.hitValues",
                    "mean" to (liveDamage.singleHitMean?.let(::liveNumber) ?: "-"),
                    "max" to (liveDamage.singleHitMax?.let(::liveNumber) ?: "-"),
                ),
            )
            // Resetting the timer restarts both throttle intervals from this rebuild.
            liveRefreshSeconds = 0f
            liveDamage.refreshed()
        }
        // Runs every frame with possibly reused rows; cumulative damage sums hull, armor and
        // shield but leaves out EMP.
        liveOverlay.update(
            rows = livePanel,
            amount = amount,
            series = dpsSeries.snapshot(),
            seconds = firingSeconds,
            totalDamage = damage.hull + damage.armor + damage.shield,
            weaponName = Global.getSettings().getWeaponSpec(run.sample.weaponId)?.weaponName ?: run.sample.weaponId,
            side = if (run.round == 0) "A" else "B",
        )
    }
    /**
     * Locale.ROOT keeps a dot as the decimal separator. 1234.56 becomes "1234.6", while 12345678
     * switches to "1.23e+07".
     */
    private fun liveNumber(value: Double): String =
        String.format(Locale.ROOT, if (value >= 10_000_000.0) "%.3g" else "%.1f", value)

    // ---- from TargetTestCombat.7.kt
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
                        .groupingBy { it.source }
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
            "hull" to formatReport(damage.hull),
            "armor" to formatReport(damage.armor),
            "shield" to formatReport(damage.shield),
            "emp" to formatReport(damage.emp)
        ))
        // The tail message also shows ammo consumed, computed the same way as ammoConsumed in the
        // diagnostics.
        combat.combatUI?.addMessage(0, I18n.text(
            "targetTest.result.tail",
            "side" to side,
            "hull" to formatReport(tail.hull),
            "armor" to formatReport(tail.armor),
            "shield" to formatReport(tail.shield),
            "emp" to formatReport(tail.emp),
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

    // ---- from TargetTestCombat.8.kt
    internal fun observe(
        phase: String,
        fields: Map<String, Any?>,
    ) {
        // The origin entry is added last, so it replaces any "origin" key already present in
        // fields.
        val payload = fields + ("origin" to "refit")
        RFDebugLog.event(
            "target-test",
            phase,
            payload,
        )
    }

    /** Ends the running test as a failure with the given reason. */
    internal fun abort(reason: String) {
        stop(reason)
    }

    /**
     * Returns at once when session.close() yields no engine. Otherwise it marks the run failed,
     * cleans the engine natively only if allowed, then always releases local state, reports the
     * failure and logs the event. The error branch runs only after that.
     */
    private fun stop(
        reason: String,
        error: Exception? = null,
    ) {
        val combat = session.close() ?: return
        val cleanup = TargetTestCleanup()
        // Read before any cleanup runs and reported as nativeCleanup; the error branch below
        // checks the engine again after cleanup.
        val canClean = TargetTestSession.canClean(combat)
        // run is lateinit, so this guard keeps stop usable when a test ends before a run was
        // created.
        if (this::run.isInitialized) {
            run.fail()
        }
        // Local state is released and listeners notified even when native cleanup throws.
        try {
            if (canClean) {
                cleanup.attempt("session-round-cleanup") {
                    StopFailuresAction(cleanup, this, combat)()
                }
                cleanup.release(combat, this, true)
            }
        } finally {
            releaseLocal(cleanup)
            // Each notification is wrapped separately so a throwing onFailed callback cannot
            // suppress the debug event.
            runCatching {
                onFailed?.invoke(error?.message ?: reason)
            }
            runCatching {
                // The phase is "session-aborted" for a plain reason and "failed" when an exception
                // caused the stop; cleanup failures include those from releaseLocal, which has
                // already run.
                observe(
                    if (error == null) "session-aborted" else "failed",
                    mapOf(
                        "reason" to reason,
                        "nativeCleanup" to canClean,
                        "error" to error?.javaClass?.simpleName,
                        "message" to error?.message,
                        "round" to if (this::run.isInitialized) run.round else null,
                        "cleanupFailures" to cleanup.failures.map {
                            mapOf(
                                "step" to it.step,
                                "error" to it.error.javaClass.simpleName,
                                "message" to it.error.message,
                            )
                        },
                    ),
                )
            }
        }
        // Only an exception path logs an error and shows a combat message.
        if (error != null) {
            runCatching {
                Global.getLogger(TargetTestCombat::class.java)
                    .error("A/B target test failed", error)
            }
            if (canClean && TargetTestSession.canClean(combat)) {
                runCatching {
                    combat.combatUI?.addMessage(
                        0,
                        I18n.text("targetTest.failed"),
                    )
                }
                // onCompleted is reached only when no cleanup step failed, so the caller is not
                // handed an engine left half cleaned; a throwing callback is recorded as
                // "refit-failure-exit-failed".
                if (cleanup.failures.isEmpty()) {
                    runCatching {
                        onCompleted?.invoke(combat)
                    }.onFailure {
                        runCatching {
                            observe(
                                "refit-failure-exit-failed",
                                mapOf("reason" to it.message),
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * The two close steps go through cleanup.attempt so their errors are collected as failures.
     * The remaining steps empty collections and drop references to ships, the weapon and plans so
     * no test object outlives the session.
     */
    private fun releaseLocal(cleanup: TargetTestCleanup) {
        cleanup.attempt("local-accounting-close") {
            // Checking isInitialized avoids forcing the lazy accounting, whose first computation
            // would read run.
            if (accountingState.isInitialized()) {
                accounting.close()
            }
        }
        cleanup.attempt("local-overlay-close") {
            liveOverlay.close()
        }
        damageReports.close()
        damageCandidates.clear()
        damageGate.clear()
        damageLedger.clear()
        liveDamage.clear()
        livePanel = emptyList()
        auxiliarySources.clear()
        compatibilityTargets.clear()
        savedViewport = null
        waypointRoute = null
        firingObservation = null
        targetSelectionPrevious = null
        shooter = null
        target = null
        weapon = null
        observer = null
        air = null
        replaceTarget = null
        accuracy = null
        confirmedPlan = null
        uiFailure = null
    }

    // ---- from TargetTestCombat.9.kt

    /**
     * Each step runs through cleanup.attempt, so a failure is recorded and the later steps still
     * run; callers read the returned failures.
     */
    internal fun cleanup(combat: CombatEngineAPI): TargetTestCleanup {
        firingObservation = null
        val cleanup = TargetTestCleanup()
        cleanup.attempt("accounting-close") {
            if (accountingState.isInitialized()) accounting.close()
        }
        // Read and clear the saved viewport before restoring it, so a second cleanup call never
        // restores it again, even if this restore fails.
        val viewport = savedViewport
        savedViewport = null
        viewport?.let { (frame, external) ->
            cleanup.attempt("viewport-restore") { ApplyViewportAction(combat, frame)() }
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
                    adapter.cleanup(profile, ship)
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
            cleanup.attempt("auxiliary-cleanup") { RemoveAuxiliariesAction(cleanup, combat, this)() }
        }
        cleanup.attempt("air-cleanup") { air?.cleanup(combat, cleanup) }
        cleanup.attempt("live-overlay-release") {
            liveDamage.clear()
            livePanel = emptyList()
            liveOverlay.close()
        }
        cleanup.attempt("round-cleanup") { RemoveRoundAction(cleanup, combat, this)() }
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

    // ---- from TargetTestCombat.10.kt
    private fun fitCamera(combat: CombatEngineAPI) {
        val ship = shooter ?: return
        val defender = target ?: return
        val viewport = combat.getViewport()
        val first = savedViewport == null
        if (first) savedViewport = LayoutRect(viewport.getLLX(), viewport.getLLY(),
            viewport.getVisibleWidth(), viewport.getVisibleHeight()) to viewport.isExternalControl
        val window = GameWindowLayout.resolve(Global.getSettings())
        val frame = TargetTestCameraFrame.measure(ship.location.x, ship.location.y, ship.collisionRadius,
            defender.location.x, defender.location.y, defender.collisionRadius, window.width / window.height)
        // Turns on external control before setting the frame, so the viewport keeps the rectangle
        // computed here.
        viewport.setExternalControl(true)
        viewport.set(frame.x, frame.y, frame.width, frame.height)
        val hidden = observer
        if (hidden != null) {
            // Takes the longest finite, positive weapon range and ignores infinite or zero ranges.
            // A ship with no weapons gets 0. For example, ranges of 600, 900 and infinity give
            // 900.
            val range = hidden.allWeapons.map { it.range }.filter { it.isFinite() && it > 0f }.maxOrNull() ?: 0f
            // The offset exceeds the frame's larger side plus the observer's reach and size. With
            // a 3000×1700 frame, a 900 range and a radius of 100, the offset is 4000, so the
            // observer is held 4000 units left of and below the frame origin.
            val offset = maxOf(frame.width, frame.height) + range + hidden.collisionRadius
            hold(hidden, Vector2f(frame.x - offset, frame.y - offset), 90f)
            if (first) observe("observer-parked", mapOf(
                "weaponCount" to hidden.allWeapons.size,
                "maximumWeaponRange" to range,
                "location" to mapOf("x" to hidden.location.x, "y" to hidden.location.y),
                "outsideCamera" to true,
            ))
        }
        if (first) observe("camera-fit", mapOf(
            "frame" to frame, "distance" to distance, "aspect" to window.width / window.height))
    }

    /**
     * Both ships are built here from the same sample variant id, chosen by the caller. Each step
     * tests owner to decide which side it applies to, and the method throws when the test slot or
     * weapon is unusable.
     */
    private fun prepareCreate(
        sample: TargetTestSample,
        combat: CombatEngineAPI,
        variantId: String,
        owner: Int,
        location: Vector2f,
    ): ShipAPI {
        // Every later edit is applied to this clone of the resolved variant.
        val variant = TargetTestShipVariants.resolve(variantId).clone()
        // Copies the slot list first, because clearSlot changes the collection being iterated.
        variant.nonBuiltInWeaponSlots.toList().forEach(variant::clearSlot)
        variant.getWeaponGroups().clear()
        variant.nonBuiltInWings.toList().indices.forEach { index -> variant.setWingId(index, null) }
        if (owner == 1 && profile.wing != null) {
            variant.setSource(VariantSource.REFIT)
            variant.setOriginalVariant(null)
            // Saturation gives the target two wing bays instead of one.
            val wings = if (settings.saturation) 2 else 1
            repeat(wings) { index -> variant.setWingId(index, profile.wing) }
        }
        // Only a target outside air-defense mode gets adapters, and the shooter always gets an
        // empty list. Fittings are stripped before the adapters prepare the variant.
        val compatibility = if (owner == 1 && !profile.airDefense) TargetTestCompatibility.matching(profile) else emptyList()
        TargetTestCompatibility.stripFitting(variant)
        compatibility.forEach { adapter -> adapter.prepare(profile, variant) }
        if (owner == 0 && profile.airDefense) variant.addPermaMod("calvavo_target_test_pd")
        variant.setNumFluxCapacitors(0)
        variant.setNumFluxVents(0)
        // The shooter's test weapon gets its own group. Autofire is off when the player controls
        // firing.
        if (owner == 0) {
            val spec = variant.getSlot(sample.slotId)
                ?: throw IllegalStateException("Test slot missing: ${sample.slotId}")
            val weaponSpec = Global.getSettings().getWeaponSpec(sample.weaponId)
            if (!spec.weaponFits(weaponSpec)) throw IllegalStateException("Test weapon does not fit ${sample.variantId}/${sample.slotId}")
            variant.addWeapon(sample.slotId, sample.weaponId)
            val group = WeaponGroupSpec()
            group.addSlot(sample.slotId)
            group.setAutofireOnByDefault(!settings.playerControl)
            variant.addWeaponGroup(group)
        }
        // The target's incoming missile weapon must be supported and fit its slot, and its group
        // always autofires.
        if (owner == 1 && profile.missile != null) {
            val weaponSample = TargetTestWeapons.sample(profile.missile)
                ?: throw IllegalStateException("incoming_weapon_not_supported")
            val slot = checkNotNull(variant.getSlot(weaponSample.slotId))
            val spec = Global.getSettings().getWeaponSpec(weaponSample.weaponId)
            check(slot.weaponFits(spec))
            variant.addWeapon(weaponSample.slotId, weaponSample.weaponId)
            val group = WeaponGroupSpec()
            group.addSlot(weaponSample.slotId)
            group.setAutofireOnByDefault(true)
            variant.addWeaponGroup(group)
        }
        if (owner == 0 && settings.originalMount) {
            val mount = checkNotNull(settings.mount)
            NativeTargetTestMount.apply(variant, sample.slotId, mount.turret, mount.angle, mount.arc)
        }
        if (owner == 0 && profile.airDefense) NativeTargetTestHull.prepareAirDefenseTarget(variant)
        val member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, variant)
        member.setOwner(owner)
        member.getCrewComposition().addCrew(member.getNeededCrew())
        member.getRepairTracker().setCR(0.7f)
        val fleet = combat.getFleetManager(owner)
        // The test platform variant and missile-carrying targets get a captain, and their fleet
        // gets a commander.
        if (sample.variantId == "calvavo_target_platform" || owner == 1 && profile.missile != null) {
            val commander = Global.getFactory().createPerson()
            member.setCaptain(Global.getFactory().createPerson())
            fleet.setDefaultCommander(commander)
            member.setFleetCommanderForStats(commander, null)
        }
        member.updateStats()
        // Zero-armor mode multiplies armor by 0. Otherwise the flat bonus below lifts armor to
        // settings.armor, so a setting of 1500 on a 1000-armor hull adds 500.
        if (owner == 1 && profile == TargetTestProfile.SUSTAINED && targetMode.zeroArmor) {
            member.getStats().getArmorBonus().modifyMult("calvavo-target-test", 0f)
        }
        if (owner == 1 && profile == TargetTestProfile.SUSTAINED && !targetMode.zeroArmor) {
            member.getStats().getArmorBonus().modifyFlat("calvavo-target-armor", settings.armor - variant.hullSpec.armorRating)
        }
        if (owner == 1 && profile == TargetTestProfile.SUSTAINED && targetMode.shieldEnabled) {
            // Rescales shield damage so the hull's base efficiency becomes the configured one. For
            // example, a setting of 0.6 on a base of 1.2 gives a multiplier of 0.5. The check
            // prevents dividing by zero or a non-finite base.
            val origin = variant.hullSpec.baseShieldFluxPerDamageAbsorbed
            check(origin.isFinite() && origin > 0f) { "target_shield_efficiency_invalid" }
            member.getStats().getShieldDamageTakenMult().modifyMult(
                "calvavo-target-efficiency", settings.shieldEfficiency / origin)
        }
        if (owner == 1 && profile == TargetTestProfile.SUSTAINED) {
            // Brings hull points to exactly 40000, so an 8000-point hull gets +32000.
            member.getStats().getHullBonus().modifyFlat(
                "calvavo-sustained", 40000f - variant.hullSpec.hitpoints)
            // Intentionally far above every plausible workload.
            member.getStats().getFluxCapacity().modifyFlat("calvavo-sustained", 1_000_000_000_000f)
        }
        // The shooter spawns facing 90 degrees and the target facing 270, so they face each other.
        val ship = fleet.spawnFleetMember(member, location, if (owner == 0) 90f else 270f, 0f)
        if (owner == 0) shooter = ship else {
            target = ship
            compatibilityTargets[ship] = compatibility
        }
        ship.setFleetMember(member)
        if (owner == 0) {
            TargetTestWeaponProtection.install(ship)
            observe("shooter-protection-installed", mapOf(
                "weapon" to sample.weaponId,
                "hullDamageMult" to ship.mutableStats.hullDamageTakenMult.modifiedValue,
                "armorDamageMult" to ship.mutableStats.armorDamageTakenMult.modifiedValue,
            ))
        } else {
            // Targets are isolated from death handling. A death watch listener is added except in
            // air-defense mode.
            TargetTestSustain.isolateDeath(ship)
            if (!profile.airDefense) ship.addListener(DamageTakenRecorder(this, ship))
        }
        val fluxCapacity = ship.mutableStats.fluxCapacity.modifiedValue
        observe(
            "flux-capacity-initialized",
            mapOf(
                "owner" to owner,
                "hull" to ship.hullSpec.hullId,
                "capacityStat" to fluxCapacity,
                "trackerMaxFlux" to ship.fluxTracker.maxFlux,
                "dissipationStat" to ship.mutableStats.fluxDissipation.modifiedValue,
            ),
        )
        // Runs after the observation, so an invalid capacity is still recorded before the check
        // throws.
        check(fluxCapacity.isFinite() && fluxCapacity > 0f) {
            "target_test_flux_capacity_invalid: owner=$owner capacity=$fluxCapacity"
        }
        TargetTestSustain.resetFlux(ship)
        // A target with a wing gets carrier initialization with one or two wings. Every other ship
        // has its AI removed.
        if (owner == 1 && profile.wing != null) TargetTestAirDefense.initializeCarrier(
            ship, member, checkNotNull(profile.wing), if (settings.saturation) 2 else 1)
        else ship.setShipAI(null)
        // Sets the spawned ship's CR and deployment CR to the same 0.7 as its repair tracker.
        ship.currentCR = 0.7f
        ship.setCRAtDeployment(0.7f)
        return ship
    }

    /**
     * Locale.ROOT keeps the decimal separator as a point in every locale. The value is formatted
     * to one decimal, so 12.34 becomes "12.3".
     */
    private fun formatReport(value: Double): String = String.format(Locale.ROOT, "%.1f", value)

}
