/*
 * Runs and scores one air-defense trial in which a launcher ship sends either its own missiles or
 * its fighter wings at a defender, and follows each threat until it is destroyed, leaks through,
 * withdraws or can no longer be judged. The caller drives it frame by frame: advance arms the
 * trial once firing starts, registers new threats and classifies them, while recordHit credits
 * each hit on the defender to the threat behind it. Threats, released ordnance, explosions and
 * split warheads live in identity-keyed maps shared by all methods, so entities are matched by
 * reference, not by equality. finished decides when to stop, result condenses the maps into a
 * TargetTestAirResult, and cleanup stops the launcher and removes everything that was tracked.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.combat.BeamAPI
import com.fs.starfarer.api.combat.CombatEngineAPI
import com.fs.starfarer.api.combat.CombatEntityAPI
import com.fs.starfarer.api.combat.DamagingProjectileAPI
import com.fs.starfarer.api.combat.FighterWingAPI
import com.fs.starfarer.api.combat.GuidedMissileAI
import com.fs.starfarer.api.combat.MissileAPI
import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.combat.ShipCommand
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.fleet.FleetMemberAPI
import org.lwjgl.util.vector.Vector2f
import java.util.Collections
import java.util.IdentityHashMap

/**
 * When profile.wing is set, the source's fighters are the threats and the missile path is skipped;
 * otherwise the single installed weapon whose id equals profile.missile fires them. A non-null
 * threatCount turns on count mode, which alone enables the completion check, attack passes and
 * retirement; candidate picks the entities whose non-leaked outcomes are counted as candidates.
 */
internal class TargetTestAirDefense(
    private val profile: TargetTestProfile,
    internal val source: ShipAPI,
    private val defender: ShipAPI,
    private val angle: TargetTestAttackAngle = TargetTestAttackAngle.FRONT,
    private val distance: Float = 500f,
    private val saturation: Boolean = false,
    private val threatCount: Int? = null,
    private val waveCount: Int = 2,
    private val candidate: (CombatEntityAPI) -> Boolean = { false },
) {
    // Every tracked fighter or launched projectile, mapped to its outcome; null means it is still
    // being watched. Keys are never removed, so the summaries cover the whole trial.
    internal val outcomes = IdentityHashMap<CombatEntityAPI, Outcome?>()
    private val wings = mutableListOf<FighterWingAPI>()
    private var launchWeapon: WeaponAPI? = null
    private var launcherActive: Boolean? = null
    private var launchedMissiles = 0
    // Launch target for missile mode: with saturation it is waveCount times threatCount, or times
    // 10 when unset (threatCount 4 and waveCount 2 give 8); otherwise it is threatCount, or
    // Int.MAX_VALUE, which progress reports as null.
    private val requestedMissiles = if (saturation) waveCount * (threatCount ?: 10) else threatCount ?: Int.MAX_VALUE
    internal val launcherAuxiliaries = mutableListOf<ShipAPI>()
    private val isolatedAuxiliaries = Collections.newSetFromMap(IdentityHashMap<ShipAPI, Boolean>())
    private val decoys = Collections.newSetFromMap(IdentityHashMap<CombatEntityAPI, Boolean>())
    // Ordnance released by tracked fighters, kept apart from the fighters with its own outcome,
    // null while unresolved.
    private val bomberOrdnance = IdentityHashMap<DamagingProjectileAPI, Outcome?>()
    private val explosions = Collections.newSetFromMap(IdentityHashMap<DamagingProjectileAPI, Boolean>())
    // Remembers the missile each explosion was matched to, so later hits from the same explosion
    // reuse that match even after the missile has moved or gone.
    private val explosionParents = IdentityHashMap<DamagingProjectileAPI, DamagingProjectileAPI>()
    private var unmatchedExplosionHits = 0
    private var linkedExplosionHits = 0
    private val splitParents = IdentityHashMap<DamagingProjectileAPI, DamagingProjectileAPI>()
    private val splitChildren = IdentityHashMap<DamagingProjectileAPI, MutableList<DamagingProjectileAPI>>()
    // Last elapsed time at which each sabot_srm parent was still in play; associateSplits uses it
    // to tell whether a parent vanished within the split window.
    private val lastPresent = IdentityHashMap<DamagingProjectileAPI, Float>()
    // Time tolerance for linking warheads to their parent, recomputed every frame in advance.
    private var splitWindow = .1f
    // Fighters seen firing or dropping ordnance; a destroyed fighter outside this set counts
    // toward unreleasedDestroyed in result.
    private val released = Collections.newSetFromMap(IdentityHashMap<ShipAPI, Boolean>())
    private var attackDamage = 0.0
    private val candidateEvents = Collections.newSetFromMap(IdentityHashMap<CombatEntityAPI, Boolean>())
    // Elapsed time of each fighter's first observed shot, used for the 3 s non-bomber attack
    // limit.
    private val attackStarted = IdentityHashMap<ShipAPI, Float>()
    // Smallest distance each fighter has reached to the defender; moving 150 units beyond it means
    // the fighter is pulling away.
    private val closestApproach = IdentityHashMap<ShipAPI, Float>()
    private val returning = Collections.newSetFromMap(IdentityHashMap<ShipAPI, Boolean>())
    private val retired = Collections.newSetFromMap(IdentityHashMap<ShipAPI, Boolean>())
    var observationTimedOut = false
        private set
    // Elapsed time when finished first saw every threat resolved; reset to null as soon as that
    // stops holding.
    private var resolvedSince: Float? = null
    // Flares and decoy flares are never treated as threats; they are only collected for cleanup.
    private fun isDecoy(entity: Any?) = entity is MissileAPI && (entity.isFlare || entity.isDecoyFlare)
    // A sabot warhead is recognised by its spec id and by being spawned from a missile, which
    // separates it from the same projectile fired directly.
    private fun isSabotChild(entity: DamagingProjectileAPI) =
        entity.projectileSpecId == "sabot_warhead2" && entity.isFromMissile
    fun candidateCount() = candidateEvents.count()
    private fun observeCandidate(entity: CombatEntityAPI, outcome: Outcome?) {
        // Leaked entities never become candidates, and the set holds each entity once however
        // often it is classified.
        if (outcome != Outcome.LEAKED && candidate(entity)) candidateEvents.add(entity)
    }

    private val countMode get() = threatCount != null
    private val timeout
        get() = TargetTestSettings.airTimeout(profile, saturation, threatCount)
    private var elapsed = 0f
    private var packets = 0
    // Set on the first advance call with firing and never cleared; until then fighters are held
    // back and nothing is classified.
    private var armed = false
    // Set at the end of the first firing frame in wing mode; any fighter appearing after that is
    // removed instead of tracked.
    private var rosterFrozen = false
    // Fighters that had already leaked and were killed afterwards, counted separately so a late
    // kill does not erase the leak.
    private val killedAfterLeak = Collections.newSetFromMap(IdentityHashMap<ShipAPI, Boolean>())

    // Diagnostic snapshot of how far threat generation has got; incomingMultiplier reports
    // waveCount only for saturation runs without a wing.
    fun progress() = mapOf(
        "countMode" to countMode,
        "requestedMissiles" to threatCount,
        "packets" to packets,
        "incomingMultiplier" to if (saturation && profile.wing == null) waveCount else 1,
        "requestedLaunches" to requestedMissiles.takeIf { it != Int.MAX_VALUE },
        "actualLaunches" to launchedMissiles,
        "generationComplete" to generationComplete,
        "retiredAircraft" to retired.size,
        "timeoutSeconds" to timeout,
        "observationTimedOut" to observationTimedOut,
    )

    // Missile mode has generated everything once launches reach the requested count; wing mode
    // once the roster is frozen.
    private val generationComplete get() = if (profile.wing == null) launchedMissiles >= requestedMissiles else rosterFrozen

    fun finished(): Boolean {
        // Without a threat count, or before firing, the trial never ends here, not even by
        // timeout.
        if (!countMode || !armed) return false
        val entities = outcomes.keys.toList() + bomberOrdnance.keys.toList()
        // Fighters count as resolved when dead or retired, all other entities when outcome gives a
        // value, so a split missile waits for its warheads; an empty set never counts as resolved.
        val resolved = generationComplete && entities.isNotEmpty() && entities.all { entity ->
            if (entity is ShipAPI) entity.hitpoints <= 0f || !entity.isAlive || entity in retired
            else outcome(entity) != null
        }
        if (resolved) {
            // Resolution must last 0.2 s of elapsed time: first seen at 5.0 s, true comes on the
            // first call at 5.2 s or later, and any gap restarts the wait.
            if (resolvedSince == null) resolvedSince = elapsed
            if (elapsed - checkNotNull(resolvedSince) >= .2f) return true
        } else resolvedSince = null
        // The timeout ends the trial even when threats are still open, and marks the result as
        // timed out.
        if (elapsed >= timeout) {
            observationTimedOut = true
            return true
        }
        return false
    }

    // Ends a fighter's attack run and walks it home: it turns back when its wing reports it
    // returning, once it has released and drifted 150 units past its closest approach, or, for
    // non-bombers, 3 s after its first shot. A returning fighter is ordered back, stripped of
    // targets and blocked from firing every frame until it retires as WITHDRAWN. Runs only in
    // count mode after arming.
    private fun advanceAttackPass(fighter: ShipAPI, wing: FighterWingAPI, engine: CombatEngineAPI) {
        if (!countMode || !armed || !fighter.isAlive) return
        val distance = Vector2f.sub(fighter.location, defender.location, null).length()
        val previous = closestApproach[fighter]
        closestApproach[fighter] = minOf(previous ?: distance, distance)
        if (wing.isReturning(fighter)) {
            returning.add(fighter)
        } else if (fighter in released) {
            // For a fighter with closest approach 300, this triggers once it is farther than 450.
            if (distance > closestApproach.getValue(fighter) + 150f) {
                returning.add(fighter)
            } else if (!profile.bomber && elapsed - (attackStarted[fighter] ?: elapsed) >= 3f) {
                returning.add(fighter)
            }
        }
        if (fighter !in returning) return
        wing.orderReturn(fighter)
        val weapons = defender.allWeapons ?: emptyList()
        // Largest finite, non-negative weapon range on the defender, or 0; with range 700,
        // defender radius 150 and fighter radius 20, the fighter must be farther than 970 units to
        // retire.
        val weaponRange = weapons.mapNotNull { weapon ->
            val range = weapon.range
            range.takeIf { it.isFinite() && it >= 0f }
        }.maxOrNull() ?: 0f
        fighter.shipTarget = null
        fighter.setForceCarrierTarget(null)
        fighter.allWeapons.forEach { it.setForceNoFireOneFrame(true) }
        // Retire once the fighter has left the defender's reach and is moving away.
        if ((distance > weaponRange + defender.collisionRadius + fighter.collisionRadius + 100f &&
                distance > closestApproach.getValue(fighter) + 150f) || fighter.isLanding || !engine.isEntityInPlay(fighter)) {
            retired.add(fighter)
            // putIfAbsent replaces only a missing or null outcome, so a fighter that already
            // leaked keeps LEAKED.
            outcomes.putIfAbsent(fighter, Outcome.WITHDRAWN)
        }
    }

    // Diagnostic snapshot of the carrier's fleet binding, fitted wing, bays, readiness, flux and
    // current wings.
    fun launchState(): Map<String, Any?> {
        val member = source.fleetMember
        val variant = source.variant
        return mapOf(
            "fleetMemberBound" to (member != null),
            "fittedWing" to variant.getWingId(0),
            "actualBays" to source.launchBaysCopy.size,
            "fullTimeDeployed" to source.fullTimeDeployed,
            "currentCR" to source.getCurrentCR(),
            "deploymentCR" to source.crAtDeployment,
            "currentFlux" to source.fluxTracker.currFlux,
            "overloaded" to source.fluxTracker.isOverloaded,
            "maxFlux" to source.fluxTracker.maxFlux,
            "fluxCapacityStat" to source.mutableStats.fluxCapacity.modifiedValue,
            "phased" to source.isPhased,
            "collisionClass" to source.collisionClass.name,
            "wings" to source.allWings.map { mapOf("id" to it.spec.id, "members" to it.wingMembers.size) },
        )
    }

    // Missile runs are ready at once; wing runs wait until enough tracked fighters are alive and
    // in play: a 3-fighter wing needs 3, or 6 with saturation.
    fun ready(engine: CombatEngineAPI): Boolean {
        val wing = profile.wing ?: return true
        val expected = Global.getSettings().getFighterWingSpec(wing).numFighters
        val actual = outcomes.keys.count { it is ShipAPI && it.isAlive && engine.isEntityInPlay(it) }
        return actual >= expected * if (saturation) 2 else 1
    }

    // Decoys are excluded even though they are never keys of either map.
    fun owns(entity: CombatEntityAPI) = !isDecoy(entity) && (outcomes.containsKey(entity) || bomberOrdnance.containsKey(entity))

    // Missile mode only: throws to fail the trial when the launcher or any discovered auxiliary
    // ship has become targetable, or when TargetTestTargetIsolation.violation reports a problem
    // with the targets chosen by the launcher's autofire AI and the defense weapon's AI.
    fun checkTargetSelection(defenseWeapon: WeaponAPI) {
        if (profile.missile == null) return
        if (source.isTargetable) throw IllegalStateException("incoming_source_became_targetable")
        for (auxiliary in launcherAuxiliaries) {
            // Set.add is true only the first time, so each auxiliary is isolated once.
            if (isolatedAuxiliaries.add(auxiliary)) TargetTestTargetIsolation.isolate(auxiliary)
            if (auxiliary.isTargetable) throw IllegalStateException("incoming_auxiliary_became_targetable")
        }
        val launchAI = launchWeapon?.let { source.getWeaponGroupFor(it)?.getAutofirePlugin(it) }
        val launchTarget = launchAI?.targetShip ?: launchAI?.targetMissile
        val defenseTarget = defender.getWeaponGroupFor(defenseWeapon)?.getAutofirePlugin(defenseWeapon)?.targetShip
        TargetTestTargetIsolation.violation(
            launchTarget, defender, defenseTarget, listOf(source) + launcherAuxiliaries,
        )?.let { throw IllegalStateException("air_target_selection_violation:$it") }
    }

    // Diagnostic view of what the launcher and defense weapon are targeting; the per-missile
    // guidance sample is capped at 16 entries, with a flag when more exist.
    fun targetSelection(defenseWeapon: WeaponAPI): Map<String, Any?> {
        val launchAI = launchWeapon?.let { source.getWeaponGroupFor(it)?.getAutofirePlugin(it) }
        val defenseAI = defender.getWeaponGroupFor(defenseWeapon)?.getAutofirePlugin(defenseWeapon)
        val guided = outcomes.keys.filterIsInstance<MissileAPI>().filter { it.source === source }
        return mapOf(
            "launchPath" to "native-installed-weapon",
            "launcherShipTarget" to describe(source.shipTarget),
            "defenderHullSize" to defender.hullSpec?.hullSize?.name,
            "launcherAIHints" to (launchWeapon?.spec?.aiHints ?: emptySet<WeaponAPI.AIHints>()).map { it.name }.sorted(),
            "launcherRange" to launchWeapon?.range,
            "launcherAmmo" to launchWeapon?.ammo,
            "launcherAITargetShip" to describe(launchAI?.targetShip),
            "launcherAITargetMissile" to describe(launchAI?.targetMissile),
            "launcherShouldFire" to launchAI?.shouldFire(),
            "launcherIsFiring" to launchWeapon?.isFiring,
            "launcherTargetable" to source.isTargetable,
            "defenderTargetable" to defender.isTargetable,
            "defenseAITargetShip" to describe(defenseAI?.targetShip),
            "defenseAITargetMissile" to describe(defenseAI?.targetMissile),
            "defenseShipTarget" to describe(defender.shipTarget),
            "defenseIsFiring" to defenseWeapon.isFiring,
            "isolatedAuxiliaries" to launcherAuxiliaries.size,
            "guidedMissileTargets" to guided.take(16).map { missile ->
                val ai = missile.getMissileAI()
                mapOf(
                    "projectile" to missile.projectileSpecId,
                    "ai" to ai?.javaClass?.name,
                    "readable" to (ai is GuidedMissileAI),
                    "target" to describe((ai as? GuidedMissileAI)?.target),
                )
            },
            "guidedSampleTruncated" to (guided.size > 16),
        )
    }

    // Registers a projectile the first time it is seen, whether from the per-frame scan or from a
    // hit. Missiles and sabot warheads from the launcher go into outcomes; projectiles from a
    // tracked fighter go into bomberOrdnance (any projectile for bombers, only missiles and
    // warheads otherwise) and mark that fighter as released.
    fun observeThreat(entity: CombatEntityAPI) {
        val projectile = entity as? DamagingProjectileAPI ?: return
        if (isDecoy(projectile) || isExplosion(projectile)) return
        if ((projectile is MissileAPI || isSabotChild(projectile)) && projectile.source === source) {
            // Registering once keeps repeated sightings from counting twice; other tracked
            // missiles and warheads do not move the launch count, so generationComplete depends
            // only on the launcher's own shots.
            if (!outcomes.containsKey(projectile)) {
                outcomes[projectile] = null
                // Only missiles of the launcher's own projectile spec count as launches.
                if (profile.missile != null && projectile is MissileAPI && projectile.getWeapon() === launchWeapon &&
                    projectile.getSpec() != null && projectile.getSpec() === launchWeapon?.spec?.projectileSpec) {
                    launchedMissiles++
                    packets = launchedMissiles
                }
            }
        } else if (profile.wing != null && outcomes.containsKey(projectile.source) &&
            (profile.bomber || projectile is MissileAPI || isSabotChild(projectile))) {
            projectile.source?.let(released::add)
            // putIfAbsent leaves an outcome that recordHit has already set.
            bomberOrdnance.putIfAbsent(projectile, null)
        }
    }

    private fun isExplosion(entity: DamagingProjectileAPI) = entity.getExplosionSpecIfExplosion() != null

    // Links an explosion to the single tracked missile at the same spot from the same source.
    private fun explosionParent(explosion: DamagingProjectileAPI): DamagingProjectileAPI? {
        explosionParents[explosion]?.let { return it }
        // A match needs the same source and a distance of at most 1 unit; zero or several matches
        // give null, which is not cached, so the search runs again on later calls.
        val candidates = bomberOrdnance.keys.toList() + outcomes.keys.filterIsInstance<DamagingProjectileAPI>()
        return candidates.filter {
            it is MissileAPI && it.source === explosion.source && !isDecoy(it) &&
                Vector2f.sub(it.location, explosion.location, null).lengthSquared() <= 1f
        }.singleOrNull()?.also { explosionParents[explosion] = it }
    }

    // Diagnostic dump of tracking counters and the first 128 tracked entities with their outcome,
    // split links and position.
    fun observations(engine: CombatEngineAPI): Map<String, Any?> {
        val entities = (outcomes.keys.toList() + bomberOrdnance.keys.toList())
        return mapOf(
            "launchWeapon" to launchWeapon?.id,
            "launchWeaponShipMatches" to (launchWeapon?.getShip() === source),
            "launchPath" to "native-installed-weapon",
            "requestedLaunches" to requestedMissiles,
            "actualLaunches" to launchedMissiles,
            "ordnanceWithoutWeapon" to entities.filterIsInstance<DamagingProjectileAPI>().count { !isExplosion(it) && it.weapon == null },
            "fighterWeaponOwnerMismatch" to outcomes.keys.filterIsInstance<ShipAPI>().sumOf { fighter ->
                (fighter.allWeapons ?: emptyList()).count { it.ship !== fighter }
            },
            "ignoredExplosionEntities" to explosions.size,
            "linkedExplosionHits" to linkedExplosionHits,
            "unmatchedExplosionHits" to unmatchedExplosionHits,
            "splitFamilies" to splitChildren.size,
            "linkedWarheads" to splitParents.size,
            "unlinkedWarheads" to entities.filterIsInstance<DamagingProjectileAPI>().count { isSabotChild(it) && !splitParents.containsKey(it) },
            "totalEntities" to entities.size,
            "truncated" to (entities.size > 128),
            "entities" to entities.take(128).map { entity ->
                val projectile = entity as? DamagingProjectileAPI
                mapOf(
                    "kind" to if (entity is ShipAPI) "AIRCRAFT" else "ORDNANCE",
                    "spec" to (projectile?.projectileSpecId ?: (entity as? ShipAPI)?.hullSpec?.hullId),
                    "identity" to System.identityHashCode(entity),
                    "parent" to splitParents[entity]?.let { System.identityHashCode(it) },
                    "splitChildCount" to splitChildren[entity]?.size,
                    "state" to if (splitChildren.containsKey(entity)) "SPLIT" else "ENTITY",
                    "outcome" to outcome(entity)?.name,
                    "hitpoints" to entity.hitpoints.takeIf { it.isFinite() },
                    "inPlay" to engine.isEntityInPlay(entity),
                    "didDamage" to projectile?.didDamage(),
                    "hitDefender" to (projectile?.damageTarget === defender),
                    "x" to entity.location.x,
                    "y" to entity.location.y,
                )
            },
        )
    }

    // Per-frame driver: arms the trial, steers the carrier and fighters or the launcher, registers
    // new ordnance, links split warheads, then classifies every open threat against the defender.
    // Classification happens only after arming.
    fun advance(engine: CombatEngineAPI, amount: Float, firing: Boolean, seconds: Float) {
        elapsed += amount
        // The window covers at least one frame plus 0.05 s: at 1/60 s frames it stays 0.1, at 0.2
        // s frames it becomes 0.25.
        splitWindow = maxOf(.1f, amount + .05f)
        if (firing) armed = true
        if (profile.wing != null) {
            if (armed) {
                // Once armed, refit time is multiplied by a million and every bay loses fast
                // replacements, extra deployments and replacement rate, so lost fighters are not
                // replaced during the trial.
                source.mutableStats.fighterRefitTimeMult.modifyMult("calvavo-test-no-replacements", 1_000_000f)
                source.launchBaysCopy.forEach { bay ->
                    bay.setFastReplacements(0)
                    bay.setExtraDeployments(0)
                    bay.setCurrRate(0f)
                }
            }
            source.setPullBackFighters(false)
            source.shipTarget = if (armed) defender else null
            source.setForceCarrierTarget(if (armed) defender else null)
            source.setForceCarrierTargetTime(1f)
            for (wing in source.allWings) {
                // Each wing seen for the first time, compared by reference, adds one packet.
                if (wings.none { it === wing }) { wings.add(wing); packets++ }
                for (fighter in wing.wingMembers.toList()) {
                    if (!outcomes.containsKey(fighter)) {
                        // Once the roster is frozen, late replacements are removed instead of tracked.
                        if (rosterFrozen) {
                            if (engine.isEntityInPlay(fighter)) {
                                engine.removeEntity(fighter)
                                if (engine.isEntityInPlay(fighter)) {
                                    // Removal must take effect at once; an untracked late fighter
                                    // left in play would throw off the scoring, so the trial fails
                                    // instead.
                                    throw IllegalStateException("Late aircraft remains in play")
                                }
                            }
                            continue
                        }
                        outcomes[fighter] = null
                    }
                    // Readiness is pinned to 0.7 every frame so every fighter fights at the same
                    // level.
                    fighter.currentCR = .7f
                    fighter.crAtDeployment = .7f
                    advanceAttackPass(fighter, wing, engine)
                    // Before arming, fighters are stripped of targets and blocked from firing.
                    if (!armed) {
                        fighter.shipTarget = null
                        fighter.setForceCarrierTarget(null)
                        fighter.allWeapons.forEach { it.setForceNoFireOneFrame(true) }
                        fighter.blockCommandForOneFrame(ShipCommand.FIRE)
                    } else if (fighter !in returning) {
                        fighter.shipTarget = defender
                        fighter.setForceCarrierTarget(defender)
                        fighter.setForceCarrierTargetTime(1f)
                    }
                }
            }
            if (firing) {
                // Freezing after the fighters are processed means those present on the first
                // firing frame are still tracked.
                rosterFrozen = true
            }
        } else {
            // single throws unless exactly one installed weapon has the profile's id; the weapon
            // is found on the first frame and cached.
            val weapon = launchWeapon ?: source.allWeapons.single { it.id == profile.missile }
                .also {
                    if (it.ship !== source) throw IllegalStateException("air_defense_weapon_context_invalid")
                    launchWeapon = it
                }
            source.shipTarget = defender
            val enabled = firing && !generationComplete
            val group = source.getWeaponGroupFor(weapon) ?: throw IllegalStateException("incoming_weapon_group_missing")
            // launcherActive starts null, so the first frame always applies a state; later frames
            // touch the weapon and its group only when the state changes.
            if (launcherActive != enabled) {
                weapon.setForceDisabled(!enabled)
                if (enabled) group.toggleOn() else group.toggleOff()
                launcherActive = enabled
            }
            if (enabled) {
                // While enabled, flux is cleared and an empty magazine refilled every frame, so
                // heat and ammo never limit the launch count.
                source.fluxTracker.setHardFlux(0f)
                source.fluxTracker.setCurrFlux(0f)
                if (weapon.usesAmmo() && weapon.ammo == 0) weapon.ammo = weapon.maxAmmo
            }
        }
        if (!armed) return
        if (profile.missile != null) TargetTestOrdnance.discover(engine, source, launcherAuxiliaries)
        // Scans all live ordnance from the launcher; decoys are only collected, everything else
        // goes through observeThreat.
        for (projectile in engine.missiles.toList() + engine.projectiles.toList()) {
            if (projectile.source === source) {
                if (isDecoy(projectile)) decoys.add(projectile) else observeThreat(projectile)
            }
        }
        if (profile.wing != null) {
            // Ordnance from tracked fighters: explosions are recorded and matched to a parent, and
            // any other shot marks the attack as started.
            for (projectile in engine.projectiles.toList() + engine.missiles.toList()) {
                val attacker = projectile.source
                if (attacker == null || attacker !in outcomes) continue
                if (isDecoy(projectile)) { decoys.add(projectile); continue }
                if (isExplosion(projectile)) { explosions.add(projectile); explosionParent(projectile); continue }
                released.add(attacker); attackStarted.putIfAbsent(attacker, elapsed)
                if ((profile.bomber || projectile is MissileAPI || isSabotChild(projectile)) &&
                    projectile !in bomberOrdnance) bomberOrdnance[projectile] = null
            }
        }
        // Runs after registration so warheads spawned this frame are linked while still young.
        associateSplits(engine)
        if (!armed) return
        // Ordnance is never judged to have crossed the defender; it leaks only by damaging it or
        // through recordHit.
        for (projectile in bomberOrdnance.keys.toList()) {
            if (bomberOrdnance[projectile] == null) {
                val hitDefender = projectile.didDamage() && projectile.damageTarget === defender
                val destroyed = (projectile is MissileAPI || isSabotChild(projectile)) &&
                    projectile.hitpoints.isFinite() && projectile.hitpoints <= 0f
                classify(hitDefender, destroyed, false, engine.isEntityInPlay(projectile))?.also {
                    bomberOrdnance[projectile] = it
                    observeCandidate(projectile, it)
                }
            }
        }
        for (entity in outcomes.keys.toList()) {
            // Fighters that have left their wing are still walked home through whichever tracked
            // wing reports them as returning.
            if (countMode && entity is ShipAPI) {
                (entity.wing ?: wings.firstOrNull { it.isReturning(entity) })?.let { parent ->
                    advanceAttackPass(entity, parent, engine)
                }
            }
            if (outcomes[entity] == Outcome.LEAKED && entity is ShipAPI && (entity.hitpoints <= 0f || !entity.isAlive))
                killedAfterLeak.add(entity)
            // A returning fighter that has left play alive counts as withdrawn.
            if (countMode && entity is ShipAPI && entity in returning && !engine.isEntityInPlay(entity) && entity.isAlive) {
                retired.add(entity)
                outcomes.putIfAbsent(entity, Outcome.WITHDRAWN)
            }
            if (outcomes[entity] != null) continue
            val hitDefender = entity is DamagingProjectileAPI && entity.didDamage() && entity.damageTarget === defender
            val dead = entity.hitpoints.isFinite() && (entity.hitpoints <= 0f || entity is ShipAPI && !entity.isAlive)
            val distanceX = entity.location.x - defender.location.x
            val distanceY = entity.location.y - defender.location.y
            // A non-bomber fighter inside the defender's radius plus 25 counts as crossed: with
            // radius 200 it leaks within 225 units, compared as squared distances.
            val arrival = defender.collisionRadius + 25f
            val hitbox = !profile.bomber && entity is ShipAPI && engine.isEntityInPlay(entity) &&
                distanceX * distanceX + distanceY * distanceY <= arrival * arrival
            // A null result leaves the entity open for the next frame.
            classify(hitDefender, dead, hitbox, engine.isEntityInPlay(entity))?.also {
                outcomes[entity] = it
                observeCandidate(entity, it)
            }
        }
    }

    // Credits one hit on the defender to the threat behind it. Explosions pass their hit on to a
    // matched parent missile or, if none matches, add only damage; ordnance from fighters and
    // directly tracked missiles become LEAKED; damage from auxiliaries is added without an
    // outcome; a tracked fighter hitting with guns, beams or its hull becomes LEAKED.
    fun recordHit(source: Any?, damage: Double = 0.0) {
        if (!armed || isDecoy(source)) return
        if (source is DamagingProjectileAPI) observeThreat(source)
        if (source is DamagingProjectileAPI && isExplosion(source)) {
            // Explosions from neither the launcher nor a tracked fighter are ignored.
            if (source.source !== this.source && source.source !in outcomes) return
            explosions.add(source)
            // The recursive call treats the hit as coming from the parent missile itself.
            explosionParent(source)?.let {
                linkedExplosionHits++
                recordHit(it, damage)
            } ?: run {
                unmatchedExplosionHits++
                if (damage.isFinite() && damage >= 0.0) attackDamage += damage
            }
            return
        }
        if (profile.wing != null) {
            if (source is DamagingProjectileAPI && (profile.bomber || source is MissileAPI || isSabotChild(source)) &&
                (source in bomberOrdnance || source.source in outcomes)) {
                source.source?.let(released::add)
                bomberOrdnance[source] = Outcome.LEAKED
                if (damage.isFinite() && damage >= 0.0) attackDamage += damage
            }
            // For bombers only their ordnance leaks, never the aircraft.
            if (profile.bomber) return
        }
        // Damage from these directly tracked projectiles is not added to attackDamage.
        if (source is DamagingProjectileAPI && outcomes.containsKey(source)) {
            outcomes[source] = Outcome.LEAKED
            return
        }
        val attacker = when (source) {
            is DamagingProjectileAPI -> source.source
            is BeamAPI -> source.source
            is ShipAPI -> source
            else -> null
        }
        if (attacker != null && launcherAuxiliaries.any { it === attacker }) {
            if (damage.isFinite() && damage >= 0.0) attackDamage += damage
            return
        }
        // Any attacker that is a tracked fighter counts as having started its attack and as
        // leaked.
        if (attacker != null && outcomes.containsKey(attacker)) {
            released.add(attacker); attackStarted.putIfAbsent(attacker, elapsed)
            outcomes[attacker] = Outcome.LEAKED
        }
    }

    // Links freshly spawned sabot warheads to the single parent missile that just vanished next to them.
    private fun associateSplits(engine: CombatEngineAPI) {
        // Every tracked projectile may be a warhead; those with spec sabot_srm are the possible
        // parents.
        val children = (outcomes.keys.filterIsInstance<DamagingProjectileAPI>() + bomberOrdnance.keys.toList())
        val parents = children.filter { it.projectileSpecId == "sabot_srm" }
        parents.filter { engine.isEntityInPlay(it) }.forEach { lastPresent[it] = elapsed }
        // Only warheads whose own age is within splitWindow are tried; older unlinked ones stay
        // unlinked and are counted in observations.
        for (warhead in children.filter { isSabotChild(it) && !splitParents.containsKey(it) && it.elapsed <= splitWindow }) {
            // A parent qualifies when it has just left play with positive hitpoints, was last seen
            // within the window, shares source and weapon, has fewer than 5 warheads, and lies
            // within 6 units of the spawn point (5 units gives 25, accepted; 7 gives 49,
            // rejected).
            val candidates = parents.filter { parent ->
                if (engine.isEntityInPlay(parent) || !(parent.hitpoints > 0f)) return@filter false
                val seen = elapsed - (lastPresent[parent] ?: Float.NEGATIVE_INFINITY)
                seen <= splitWindow && parent.source === warhead.source && parent.weapon === warhead.weapon &&
                    (splitChildren[parent]?.size ?: 0) < 5 && warhead.spawnLocation != null &&
                    Vector2f.sub(warhead.spawnLocation, parent.location, null).lengthSquared() <= 36f
            }
            // A warhead is linked only when exactly one parent qualifies.
            candidates.singleOrNull()?.also {
                splitParents[warhead] = it
                splitChildren.getOrPut(it) { mutableListOf() }.add(warhead)
            }
        }
    }

    // A split missile takes its outcome from its warheads.
    private fun outcome(entity: CombatEntityAPI): Outcome? {
        // Entities without warheads take their own outcome from whichever map holds them.
        val children = splitChildren[entity]
            ?: return if (entity in bomberOrdnance) bomberOrdnance[entity] else outcomes[entity]
        val values = children.map {
            if (it in bomberOrdnance) bomberOrdnance[it] else outcomes[it]
        }
        // One leaked warhead leaks the parent, and one open warhead keeps it open; destroyed needs
        // all 5: four destroyed warheads give UNRESOLVED.
        return when {
            values.any { it == Outcome.LEAKED } -> Outcome.LEAKED
            values.any { it == null } -> null
            values.size == 5 && values.all { it == Outcome.DESTROYED } -> Outcome.DESTROYED
            else -> Outcome.UNRESOLVED
        }
    }

    // Counts outcomes per category; entities with no outcome yet count as unassigned.
    private fun summarize(entities: List<CombatEntityAPI>, packetCount: Int): TargetTestAirResult {
        val values = entities.map(::outcome)
        return TargetTestAirResult(
            packets = packetCount,
            observed = entities.size,
            destroyed = values.count { it == Outcome.DESTROYED },
            leaked = values.count { it == Outcome.LEAKED },
            unresolved = values.count { it == Outcome.UNRESOLVED },
            pending = values.count { it == null },
            withdrawn = values.count { it == Outcome.WITHDRAWN },
        )
    }

    fun result(): TargetTestAirResult {
        // Warheads are left out of the root count so a split missile counts once, through its own
        // outcome.
        val root = summarize(outcomes.keys.filter { it !is DamagingProjectileAPI || !isSabotChild(it) }, packets)
        // Wing runs summarize released ordnance as attacks, with warheads nested under them;
        // missile runs summarize only warheads as attacks.
        val attacks = if (profile.wing != null) {
            val heads = bomberOrdnance.keys.filterNot { isSabotChild(it) }
            val sabots = bomberOrdnance.keys.filter { isSabotChild(it) }
            summarize(heads, heads.size).copy(attacks = sabots.takeIf { it.isNotEmpty() }?.let { summarize(it, it.size) })
        } else {
            outcomes.keys.filterIsInstance<DamagingProjectileAPI>().filter { isSabotChild(it) }
                .takeIf { it.isNotEmpty() }?.let { summarize(it, it.size) }
        }
        // Fighters destroyed before releasing anything.
        val cost = outcomes.count { it.key is ShipAPI && it.value == Outcome.DESTROYED && it.key !in released }
        return root.copy(
            attacks = attacks,
            preventedLaunches = cost,
            attackDamage = attackDamage,
            candidateInterceptors = candidateCount(),
            destroyedAfterLeak = killedAfterLeak.size,
            observationTimedOut = observationTimedOut,
        )
    }

    // Stops the launcher and carrier, collects every wing, then removes fighters, threats, decoys,
    // explosions and, in missile mode, auxiliaries, each step in its own cleanup.attempt.
    fun cleanup(engine: CombatEngineAPI, cleanup: TargetTestCleanup) {
        cleanup.attempt("stop-native-missile-launcher") {
            launchWeapon?.let {
                it.setForceDisabled(true)
                source.getWeaponGroupFor(it)?.toggleOff()
            }
        }
        launchWeapon = null
        cleanup.attempt("stop-carrier-attacks") {
            source.setPullBackFighters(true)
            source.setForceCarrierTarget(null)
        }
        cleanup.attempt("collect-carrier-wings") {
            (source.allWings ?: emptyList()).forEach { if (wings.none { owned -> owned === it }) wings.add(it) }
        }
        wings.forEach { wing ->
            cleanup.attempt("collect-air-wing") {
                // Untracked wing members are added to outcomes so the threat removal below covers
                // them too.
                wing.wingMembers.forEach { if (!outcomes.containsKey(it)) outcomes[it] = null }
            }
            cleanup.attempt("detach-air-wing") { wing.setSourceShip(null) }
            cleanup.attempt("remove-air-wing") {
                wing.wingMembers.toList().forEach { if (engine.isEntityInPlay(it)) engine.removeEntity(it) }
            }
        }
        val threats = outcomes.keys.toList() + bomberOrdnance.keys.toList() + decoys.toList() + explosions.toList()
        threats.forEach { entity ->
            cleanup.attempt("remove-air-threat") {
                if (engine.isEntityInPlay(entity)) engine.removeEntity(entity)
            }
        }
        if (profile.missile != null) {
            cleanup.attempt("incoming-auxiliary-cleanup") {
                launcherAuxiliaries.toList().forEach { auxiliary ->
                    cleanup.attempt("remove-incoming-auxiliary") {
                        if (engine.isEntityInPlay(auxiliary)) engine.removeEntity(auxiliary)
                    }
                }
            }
        }
    }

    // Labels an entity relative to the trial for the diagnostic maps.
    private fun describe(entity: CombatEntityAPI?): String? = when {
        entity == null -> null
        entity === source -> "launcher"
        entity === defender -> "defender"
        launcherAuxiliaries.any { it === entity } -> "launcher-auxiliary"
        entity in outcomes -> "incoming-threat"
        else -> "other:${entity.javaClass.simpleName}"
    }

    enum class Outcome { DESTROYED, LEAKED, UNRESOLVED, WITHDRAWN }

    companion object {
        /**
         * Checks run in priority order: hitting the defender outranks dying, so a missile that
         * hits and dies is LEAKED; an entity still in play with no verdict returns null and stays
         * open.
         */
        fun classify(hitDefender: Boolean, dead: Boolean, crossed: Boolean, inPlay: Boolean) = when {
            hitDefender -> Outcome.LEAKED
            dead -> Outcome.DESTROYED
            crossed -> Outcome.LEAKED
            !inPlay -> Outcome.UNRESOLVED
            else -> null
        }
        /**
         * Binds the fleet member, pins readiness at 0.7, checks that the first wingCount slots
         * carry wingId and that there are enough bays, then resets the ship AI; any failed check
         * throws.
         */
        fun initializeCarrier(ship: ShipAPI, member: FleetMemberAPI, wingId: String, wingCount: Int = 1) {
            @Suppress("DEPRECATION")
            ship.setFleetMember(member)
            ship.currentCR = .7f
            ship.crAtDeployment = .7f
            if (ship.fleetMember !== member) throw IllegalStateException("air_defense_carrier_member_missing")
            if (!(0 until wingCount).all { ship.variant.getWingId(it) == wingId }) {
                throw IllegalStateException("air_defense_carrier_wing_not_fitted")
            }
            if (ship.launchBaysCopy.size < wingCount) throw IllegalStateException("air_defense_carrier_launch_bay_missing")
            ship.resetDefaultAI()
            ship.shipAI?.forceCircumstanceEvaluation()
        }
    }
}
