/*
 * Builds and caches one search document per weapon, fighter wing, hull mod and hull spec. Each
 * document holds a name, a manufacturer, a source mod name and id, and a tag set. The caches are
 * weak-keyed, so a spec that is no longer referenced can be collected along with its document.
 * clear() empties all four caches, so the next lookup rebuilds each document. Wing documents reuse
 * the cached weapon documents of their fitted weapons.
 */
package calvavo.search

import com.fs.starfarer.api.combat.ShipHullSpecAPI
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.loading.HullModSpecAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import java.util.WeakHashMap

internal object SearchDocuments {
    private val weapons = WeakHashMap<WeaponSpecAPI, SearchDocument>()
    private val wings = WeakHashMap<FighterWingSpecAPI, SearchDocument>()
    private val hullmods = WeakHashMap<HullModSpecAPI, SearchDocument>()
    private val hulls = WeakHashMap<ShipHullSpecAPI, SearchDocument>()

    fun clear() {
        weapons.clear()
        wings.clear()
        hullmods.clear()
        hulls.clear()
    }

    /**
     * getOrPut builds a document only on the first lookup for a spec. The tags start with the
     * lowercased enum names of the weapon and damage types, plus beam or projectile.
     */
    fun weapon(spec: WeaponSpecAPI): SearchDocument = weapons.getOrPut(spec) {
        val tags = mutableSetOf(spec.type.name.lowercase(), spec.damageType.name.lowercase())
        tags += if (spec.isBeam) "beam" else "projectile"
        // Derived stats may be unavailable or throw for some specs; treat failures as missing values.
        val stats = runCatching { spec.derivedStats }.getOrNull()
        // Each EMP getter is wrapped on its own, so if one throws the other can still count. Null
        // stats give two nulls.
        val emp = listOf(runCatching { stats?.empPerShot }.getOrNull(), runCatching { stats?.empPerSecond }.getOrNull())
        // Only a finite value above zero adds the tag. NaN, infinity or zero leave it off.
        if (emp.any { value -> value != null && value.isFinite() && value > 0 }) {
            tags += "emp"
        }
        // A null aiHints list counts as non-PD, so every weapon gets exactly one of point_defense
        // or non_pd.
        val pd = spec.aiHints?.any { it == WeaponAPI.AIHints.PD || it == WeaponAPI.AIHints.PD_ALSO } == true
        tags += if (pd) "point_defense" else "non_pd"
        // Finite and regenerating ammo both add limited_ammo, so that tag matches either kind.
        // UNKNOWN adds no ammo tag.
        when (WeaponAmmunition.read(spec)) {
            WeaponAmmunition.UNLIMITED -> tags += "unlimited_ammo"
            WeaponAmmunition.FINITE -> tags += listOf("limited_ammo", "finite_ammo")
            WeaponAmmunition.REGENERATING -> tags += listOf("limited_ammo", "regenerating_ammo")
            WeaponAmmunition.UNKNOWN -> {}
        }
        SearchDocument(spec.weaponName.orEmpty(), spec.manufacturer.orEmpty(), spec.sourceMod?.name ?: "Vanilla 原版", spec.sourceMod?.id ?: "vanilla", tags)
    }

    fun wing(spec: FighterWingSpecAPI): SearchDocument = wings.getOrPut(spec) {
        val variant = spec.variant
        // The wing's tags are the union of its fitted weapons' tags, built through weapon() so
        // those documents get cached too. A null variant gives an empty set.
        val flight = variant?.fittedWeaponSlots.orEmpty().flatMap { slot -> variant?.getWeaponSpec(slot)?.let { weapon(it).tags }.orEmpty() }.toSet()
        SearchDocument(spec.wingName.orEmpty(), variant?.hullSpec?.manufacturer.orEmpty(), spec.sourceMod?.name ?: "Vanilla 原版", spec.sourceMod?.id ?: "vanilla", flight)
    }

    fun hullmod(spec: HullModSpecAPI): SearchDocument = hullmods.getOrPut(spec) {
        SearchDocument(spec.displayName.orEmpty(), spec.manufacturer.orEmpty(), spec.sourceMod?.name ?: "Vanilla 原版", spec.sourceMod?.id ?: "vanilla", spec.tags.orEmpty())
    }

    fun hull(spec: ShipHullSpecAPI): SearchDocument = hulls.getOrPut(spec) {
        SearchDocument(spec.hullNameWithDashClass.orEmpty(), spec.manufacturer.orEmpty(), spec.sourceMod?.name ?: "Vanilla 原版", spec.sourceMod?.id ?: "vanilla", spec.tags.orEmpty())
    }
}
