/*
 * Decides whether weapon, hull mod and fighter wing specs pass the current selection filters, and
 * reorders lists. Each accepts overload ANDs one check per Facet, and passing a Facet as except
 * skips only that check while all the others still apply. Source and design checks shared by
 * weapons and wings go through sourceAllowed, which uses designType. Item-group membership comes
 * from a Groups value the caller passes in.
 */
package calvavo.search

import com.fs.starfarer.api.combat.ShipHullSpecAPI
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.loading.HullModSpecAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import com.fs.starfarer.api.loading.WithSourceMod
import java.util.function.Function
import calvavo.internal.cataloglib.core.StablePartition
import calvavo.sources.HullModSources
import calvavo.sources.ModSource

object SelectionEngine {
    /**
     * Both constructor sets are copied with toSet, so changing the caller's sets afterwards does
     * not change a Groups instance.
     */
    class Groups(
        selected: Set<String> = emptySet(),
        grouped: Set<String> = emptySet(),
    ) {
        val selected = selected.toSet()

        val grouped = grouped.toSet()

        companion object {
            val EMPTY = Groups()
        }
    }

    enum class Facet {
        SEARCH,
        SOURCE,
        KIND,
        PROPERTIES,
        DAMAGE,
        RANGE,
        SIMILAR,
        ROLE,
        CREW,
        LIST_MODE,
        BLACKLIST,
        TYPE,
        DESIGN,
        ITEM_GROUP,
    }

    /**
     * Passes when the item-group facet is skipped or no group is chosen; otherwise the id must be
     * in selected, and a null id fails.
     */
    private fun inGroup(id: String?, itemGroup: Int?, except: Facet?, groups: Groups): Boolean =
        except == Facet.ITEM_GROUP || itemGroup == null || id?.let(groups.selected::contains) == true

    /**
     * Passes the favourite id set and idOf to StablePartition.first, wrapping idOf as a Java
     * Function.
     */
    fun <T> favoriteFirst(items: List<T>, favoriteIds: Set<String>, idOf: (T) -> String): List<T> =
        StablePartition.first(items, favoriteIds, Function<T, String> { idOf(it) })

    fun <T> groupFirst(items: List<T>, groupIds: Set<String>, idOf: (T) -> String): List<T> =
        StablePartition.first(items, groupIds, Function<T, String> { idOf(it) })

    /**
     * Returns the trimmed manufacturer, or an empty string when it is missing or the spec is of
     * another type, so " X " and "X" match the same design entry.
     */
    fun designType(spec: WithSourceMod): String =
        when (spec) {
            is ShipHullSpecAPI -> spec.manufacturer
            is WeaponSpecAPI -> spec.manufacturer
            is FighterWingSpecAPI -> spec.variant?.hullSpec?.manufacturer
            else -> null
        }?.trim()
            .orEmpty()

    /**
     * In both checks an empty set means no restriction; a spec with no manufacturer passes a
     * non-empty design set only if that set contains the empty string.
     */
    private fun sourceAllowed(spec: WithSourceMod, state: CommonSelectionCriteria): Boolean {
        // When ModSource.id returns null, the spec is matched under this fixed key instead.
        val modId = ModSource.id(spec.sourceMod?.id) ?: "__calvavo_vanilla__"
        return (state.sourceMods.isEmpty() || modId in state.sourceMods) &&
            (state.designs.isEmpty() || designType(spec) in state.designs)
    }

    fun accepts(
        spec: WeaponSpecAPI,
        state: WeaponSelectionCriteria,
        except: Facet? = null,
        groups: Groups = Groups.EMPTY,
    ): Boolean =
        inGroup(spec.weaponId, state.common.itemGroup, except, groups) &&
            weaponCharacteristics(spec, state, except) &&
            (except == Facet.KIND || state.kind == null || spec.type == state.kind) &&
            (except == Facet.SOURCE || sourceAllowed(spec, state.common)) &&
            (except == Facet.SIMILAR || spec.weaponId != state.excludedReference) &&
            (except == Facet.SEARCH || state.common.query.matches(SearchDocuments.weapon(spec), spec.weaponId in state.favorites))

    fun weaponCharacteristics(
        spec: WeaponSpecAPI,
        state: WeaponSelectionCriteria,
        except: Facet? = null,
    ): Boolean {
        // A null hint list counts as not point defence.
        val pd = spec.aiHints?.any { it == WeaponAPI.AIHints.PD || it == WeaponAPI.AIHints.PD_ALSO } == true
        val ammoRecovery = WeaponAmmunition.read(spec)
        // A weapon with unlimited ammo passes only when unlimitedAmmo is set; a weapon whose ammo
        // kind is unknown needs both ammo and unlimitedAmmo.
        val ammoMatchesSelection = when (ammoRecovery) {
            WeaponAmmunition.UNLIMITED -> state.unlimitedAmmo
            WeaponAmmunition.UNKNOWN -> state.ammo && state.unlimitedAmmo
            else -> {
                // When unlimitedAmmo is on, the recovery choice is ignored and every limited-ammo
                // weapon passes on ammo alone. For example, with ammo on, unlimitedAmmo off and
                // ammoRecovery true, only REGENERATING weapons pass.
                val selectedRecovery = state.ammoRecovery.takeUnless { state.unlimitedAmmo }
                val sourceRegenerates = ammoRecovery == WeaponAmmunition.REGENERATING
                state.ammo && (selectedRecovery == null || sourceRegenerates == selectedRecovery)
            }
        }
        // The beam/projectile, PD/non-PD and ammo toggles are grouped under the single PROPERTIES
        // facet.
        val category = (if (spec.isBeam) state.beam else state.projectile) &&
            (if (pd) state.pd else state.nonPd) &&
            ammoMatchesSelection
        return (except == Facet.PROPERTIES || category) &&
            (except == Facet.DAMAGE || state.common.acceptsDamage(spec.damageType)) &&
            (except == Facet.RANGE || state.common.acceptsRange(spec.maxRange))
    }

    fun accepts(
        spec: HullModSpecAPI,
        state: HullModSelectionCriteria,
        except: Facet? = null,
        groups: Groups = Groups.EMPTY,
    ): Boolean =
        inGroup(spec.id, state.itemGroup, except, groups) &&
            (except == Facet.LIST_MODE || when {
                // Blacklist-only mode wins over favourites-only mode when both are set.
                state.blacklistOnly -> spec.id in state.blacklist
                state.favoritesOnly -> spec.id in state.favorites
                else -> true
            }) &&
            (except == Facet.BLACKLIST || state.blacklistOnly || spec.id !in state.blacklist) &&
            (except == Facet.SOURCE || state.sources.isEmpty() || HullModSources.sourceId(spec) in state.sources) &&
            (except == Facet.TYPE || state.types.isEmpty() || spec.uiTags.orEmpty().any { it in state.types }) &&
            (except == Facet.DESIGN || state.designs.isEmpty() || spec.manufacturer?.trim().orEmpty() in state.designs) &&
            (except == Facet.SEARCH || state.query.matches(SearchDocuments.hullmod(spec), false))

    fun accepts(
        spec: FighterWingSpecAPI,
        state: WingSelectionCriteria,
        except: Facet? = null,
        groups: Groups = Groups.EMPTY,
    ): Boolean {
        val manned = wingCrewed(spec)
        // A wing with no variant or no fitted slots passes the damage check; otherwise at least
        // one fitted weapon must have an accepted damage type, and slots without a weapon spec
        // count as misses.
        val damageFits = spec.variant?.fittedWeaponSlots.orEmpty().takeIf { it.isNotEmpty() }?.any { slot ->
            spec.variant?.getWeaponSpec(slot)?.damageType?.let(state.common::acceptsDamage) == true
        } ?: true
        return inGroup(spec.id, state.common.itemGroup, except, groups) &&
            (except == Facet.SOURCE || sourceAllowed(spec, state.common)) &&
            (except == Facet.ROLE || spec.role in state.roles) &&
            (except == Facet.CREW || if (manned) state.manned else state.unmanned) &&
            (except == Facet.DAMAGE || damageFits) &&
            (except == Facet.RANGE || state.common.acceptsRange(spec.range)) &&
            (except == Facet.SEARCH || state.common.query.matches(SearchDocuments.wing(spec), spec.id in state.favorites))
    }

    /**
     * minCrew is truncated before the test, so 0.5 becomes 0 and counts as unmanned; a missing
     * hull spec also gives 0.
     */
    fun wingCrewed(spec: FighterWingSpecAPI): Boolean =
        (spec.variant?.hullSpec?.minCrew?.toInt() ?: 0) > 0
}
