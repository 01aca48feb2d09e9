/*
 * Builds and stages a weapon test in combat: prepareCreate is called once per side and produces
 * either the shooter (owner 0, carrying a single test weapon) or the target (owner 1, tuned by
 * profile and settings), storing each in the shooter and target fields. fitCamera reads those
 * fields and frames the viewport around both ships, and it returns early until both ships exist.
 * It also parks the observer ship off-screen. On the first fitCamera call it saves the original
 * viewport, and later calls only reposition the camera. Compatibility adapters chosen for a target
 * are kept per ship in compatibilityTargets.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin
import com.fs.starfarer.api.combat.CombatEngineAPI
import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.combat.listeners.DamageListener
import com.fs.starfarer.api.fleet.FleetMemberType
import com.fs.starfarer.api.loading.VariantSource
import com.fs.starfarer.api.loading.WeaponGroupSpec
import java.util.IdentityHashMap
import java.util.Locale
import org.lwjgl.util.vector.Vector2f
import calvavo.game.ui.NativeTargetTestHull
import calvavo.game.ui.NativeTargetTestMount
import calvavo.geometry.LayoutRect
import calvavo.ui.layout.GameWindowLayout

internal class TargetTestCombat : BaseEveryFrameCombatPlugin(), DamageListener {
    private var weapon: WeaponAPI? = null
    internal lateinit var profile: TargetTestProfile
    internal var observer: ShipAPI? = null
    internal var shooter: ShipAPI? = null
    internal var target: ShipAPI? = null
    private lateinit var settings: TargetTestSettings
    private lateinit var targetMode: TargetTestTarget
    /**
     * Keyed by object identity, so two ship references match only when they are the same instance.
     * Entries are added in prepareCreate when it spawns a target.
     */
    private val compatibilityTargets = IdentityHashMap<ShipAPI, List<TargetTestCompatibility.Adapter>>()
    /**
     * Holds the viewport rectangle and external-control flag from before the first fit. A non-null
     * value marks that the camera has already been fitted, which suppresses the repeated observe
     * calls.
     */
    private var savedViewport: Pair<LayoutRect, Boolean>? = null
    private var distance = 0f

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
            if (!profile.airDefense) ship.addListener(DeathWatchListener(this, ship))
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
