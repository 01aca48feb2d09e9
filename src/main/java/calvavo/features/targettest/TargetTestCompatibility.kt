/*
 * Decides whether a target profile can be tested and prepares target variants: the check the setup
 * dialog, the target catalog and the combat run ask before a test starts, the origin line of a
 * custom target in the report, the per-target adapters the combat run applies and cleans up, and
 * the stripping of fittings that would distort a target's measured damage.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.combat.ShipVariantAPI
import calvavo.localization.I18n

internal object TargetTestCompatibility {
    /** The outcome of a check; the reasons are ids shown through `targetTest.compatibility.reason.<id>`. */
    class Check(val allowed: Boolean = true, val reasons: List<String> = emptyList()) {
        fun displayReasons(): String =
            reasons.joinToString(", ") { I18n.text("targetTest.compatibility.reason.$it") }
    }

    /** Prepares a target's variant before it spawns and undoes what it did when the round ends. */
    interface Adapter {
        val id: String
        fun prepare(profile: TargetTestProfile, variant: ShipVariantAPI)
        fun cleanup(profile: TargetTestProfile, ship: ShipAPI)
    }

    /** No target needs an adapter of its own yet. */
    private val adapters: List<Adapter> = emptyList()

    fun check(profile: TargetTestProfile): Check {
        val reasons = mutableListOf<String>()
        val settings = Global.getSettings()
        profile.missile?.let { id ->
            if (runCatching { settings.getWeaponSpec(id) }.getOrNull() == null) reasons += "missile"
        }
        profile.wing?.let { id ->
            if (runCatching { settings.getFighterWingSpec(id) }.getOrNull() == null) reasons += "wing"
        }
        if (profile.shipTarget &&
            runCatching { TargetTestShipVariants.resolve(profile.variant) }.getOrNull() == null
        ) reasons += "variant"
        return Check(reasons.isEmpty(), reasons)
    }

    /** The mod a custom target comes from, or the game itself. */
    fun source(profile: TargetTestProfile): String {
        val settings = Global.getSettings()
        val mod = runCatching {
            when {
                profile.missile != null -> settings.getWeaponSpec(profile.missile).sourceMod
                profile.wing != null -> settings.getFighterWingSpec(profile.wing).variant?.hullSpec?.sourceMod
                else -> TargetTestShipVariants.resolve(profile.variant).hullSpec.sourceMod
            }
        }.getOrNull()
        return mod?.name ?: I18n.text("targetTest.compatibility.core")
    }

    fun matching(profile: TargetTestProfile): List<Adapter> = adapters.filter { it.id == profile.name }

    /** Removes the hull mods that are not built in, so the target is measured as its hull gives it. */
    fun stripFitting(variant: ShipVariantAPI) {
        variant.nonBuiltInHullmods.toList().forEach { variant.removeMod(it) }
    }
}
