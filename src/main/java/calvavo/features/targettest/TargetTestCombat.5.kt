/*
 * Measures the damage a test weapon deals to a target ship during a scripted combat test. As a
 * combat plugin it pins the test ships in place through hold. As a damage listener it receives
 * every applied damage result. recordDamageStart opens a gate entry for hits on the target.
 * reportDamageApplied then classifies each result by source and ownership, writes it to the
 * ledger, and adds damage that is not excluded to the firing or settling bucket and to the
 * floating-number queue, which flushFloatingDamage drains into combat text. run and profile are
 * lateinit, so the damage callbacks check that run is initialized before reading either.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin
import com.fs.starfarer.api.combat.BeamAPI
import com.fs.starfarer.api.combat.CombatEngineAPI
import com.fs.starfarer.api.combat.CombatEntityAPI
import com.fs.starfarer.api.combat.DamageType
import com.fs.starfarer.api.combat.DamagingProjectileAPI
import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.combat.ShipCommand
import com.fs.starfarer.api.combat.ShipwideAIFlags
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI
import com.fs.starfarer.api.combat.listeners.DamageListener
import org.lwjgl.util.vector.Vector2f
import calvavo.localization.I18n
import calvavo.ui.style.UiPalette

/**
 * Per-test state is shared between hold and the damage callbacks. damage collects hits while
 * firing and tail collects hits that land during settling, so the two are counted apart.
 */
class TargetTestCombat(
    private val session: TargetTestSession,
) : BaseEveryFrameCombatPlugin(), DamageListener {
    internal var observer: ShipAPI? = null
    internal lateinit var run: TargetTestRun
    internal lateinit var profile: TargetTestProfile
    private lateinit var settings: TargetTestSettings
    internal var shooter: ShipAPI? = null
    internal var target: ShipAPI? = null
    private var weapon: WeaponAPI? = null
    private lateinit var damage: TargetTestDamage
    private lateinit var tail: TargetTestDamage
    private val liveDamage = TargetTestLiveDamage()
    private val damageLedger = TargetTestDamageLedger()
    private val damageGate = TargetTestDamageGate()
    private val damageCandidates = TargetTestDamageCandidates()
    /**
     * Auxiliary sources are matched by identity, not equality, when deciding ownership.
     */
    private val auxiliarySources: MutableList<ShipAPI> = mutableListOf()
    private var accuracy: TargetTestAccuracy? = null
    private var firingObservation: TargetTestFiringObservation? = null
    private var air: TargetTestAirDefense? = null
    /**
     * These counters count only damage that passes the gate, split by phase.
     */
    private var damageEvents = 0
    private var tailDamageEvents = 0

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
            result.damageToHull,
            result.totalDamageToArmor,
            result.damageToShields,
            result.empDamage,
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
            "weapon=${sourceWeapon?.id} source=${source?.javaClass?.simpleName} ship=${sourceShip?.id} " +
                "shooter=${sourceShip === shooter} target=${(target as? ShipAPI)?.id} type=${result.type}"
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

}
