/*
 * Builds the list of ship hulls, missile weapons or fighter wings that can be picked as targets
 * for one catalog kind, then narrows that list on demand. Construction does all the work. The
 * scope sets are computed first. Each spec is screened by eligible and turned into an Entry by
 * collect, and both helpers log any thrown exception into failures instead of aborting. The
 * resulting entries are deduplicated by profile and sorted by display name, and filtered matches
 * them against the shared WeaponState selections. Property initializers run top to bottom, so
 * every field the builders touch must be declared before entries.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.GameState
import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.CargoAPI
import com.fs.starfarer.api.campaign.SectorAPI
import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.combat.ShipHullSpecAPI
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.fleet.FleetMemberAPI
import com.fs.starfarer.api.loading.WingRole
import com.fs.starfarer.api.loading.WithSourceMod
import calvavo.compatibility.SayaHullPrefilter
import calvavo.configuration.RefitSettings
import calvavo.features.picker.WeaponState
import calvavo.features.production.ProductionOrderExtraFilters
import calvavo.features.production.ProductionOrderFilters
import calvavo.search.SearchDocument
import calvavo.sources.ModSource

internal class TargetTestTargetCatalog(val kind: TargetTestCatalogKind) {

    data class Entry(
        val profile: TargetTestProfile,
        val spec: WithSourceMod,
        val facet: String,
        val icon: String,
        val maker: String,
        val check: TargetTestCompatibility.Check = TargetTestCompatibility.Check(),
    )

    /**
     * Holds one "ExceptionName:message" string per spec that threw while being screened or built.
     * It must be declared before entries, because entries is computed during construction.
     */
    private val failures = ArrayList<String>()
    /**
     * Maps a storage provider key to its read status: "read", "not-created" or
     * "read-failed:<exception>". It is filled only while ownedHullIds runs for a SHIP catalog with
     * the fob mod enabled.
     */
    val storageProviders = LinkedHashMap<String, String>()

    /**
     * Returns a copy, so callers cannot change the recorded failures.
     */
    val rejectedEntries: List<String> get() = failures.toList()

    /**
     * ALL means no ownership or availability limit was applied. For example, a MISSILE catalog
     * whose availableIds came back null reports ALL.
     */
    val scope: String
        get() = if (kind == TargetTestCatalogKind.SHIP) {
            if (ownedHullIds == null) "ALL" else "OWNED"
        } else {
            if (availableIds == null) "ALL" else "AVAILABLE"
        }

    // Specs whose predicate throws are recorded as failures and left out.
    private fun <T> eligible(
        values: List<T>,
        include: (T) -> Boolean,
    ): List<T> = values.filter { value ->
        runCatching { include(value) }.getOrElse { error ->
            failures.add("${error.javaClass.simpleName}:${error.message}")
            false
        }
    }

    // Specs whose entry cannot be built are recorded as failures and skipped.
    private fun <T> collect(
        values: List<T>,
        build: (T) -> Entry?,
    ): List<Entry> = values.mapNotNull { value ->
        runCatching { build(value) }.getOrElse { error ->
            failures.add("${error.javaClass.simpleName}:${error.message}")
            null
        }
    }

    /**
     * Holds the source mod, design type and search input selections that filtered reads on every
     * call.
     */
    val state = WeaponState().apply { sourceSelectionMode = RefitSettings.pickerSourceSelectionMode }
    /**
     * Null means every weapon or wing id is in scope. SHIP catalogs never use this field.
     */
    private val availableIds = if (kind == TargetTestCatalogKind.SHIP) {
        null
    } else {
        TargetTestWeapons.availableIds(kind == TargetTestCatalogKind.WING)
    }
    /**
     * Null unless the owned-ships-only setting is on and a campaign is running.
     */
    private val ownedHullIds = if (kind == TargetTestCatalogKind.SHIP) ownedHullIds() else null
    /**
     * Declared before entries so that shipCandidates can overwrite it during construction. If it
     * were declared after, its emptyMap initializer would run later and wipe the result.
     */
    var hullPrefilter: Map<String, Any> = emptyMap()
        private set
    /**
     * distinctBy keeps the first entry for each profile in source order, and only the survivors
     * are then sorted by display name.
     */
    val entries: List<Entry> = when (kind) {
        TargetTestCatalogKind.SHIP -> {
            val hulls = shipCandidates()
            collect(hulls) { hull ->
                val variant = Global.getSettings().hullIdToVariantListMap[hull.hullId]
                    ?.firstOrNull()
                // Uses the first registered variant for the hull and falls back to
                // TargetTestShipVariants.emptyHullId when none exists. The facet is the hull size
                // name, such as CRUISER.
                val profile = TargetTestProfile.ship(variant ?: TargetTestShipVariants.emptyHullId(hull.hullId), hull.hullName)
                Entry(profile, hull, hull.hullSize.name, hull.spriteName, hull.manufacturer ?: "", TargetTestCompatibility.check(profile))
            }
        }
        TargetTestCatalogKind.MISSILE -> {
            val weapons = Global.getSettings().allWeaponSpecs
            // Keeps only non-beam weapons of type MISSILE whose id is in scope.
            collect(eligible(weapons) { weapon ->
                weapon.type == WeaponAPI.WeaponType.MISSILE &&
                    !weapon.isBeam &&
                    inScope(weapon.weaponId, availableIds)
            }) { weapon ->
                val profile = TargetTestProfile.missile(weapon.weaponId, weapon.weaponName)
                Entry(profile, weapon, weapon.size.name, weapon.turretSpriteName, weapon.manufacturer ?: "", TargetTestCompatibility.check(profile))
            }
        }
        TargetTestCatalogKind.WING -> {
            val wings = Global.getSettings().allFighterWingSpecs
            collect(eligible(wings) { wing ->
                inScope(wing.id, availableIds)
            }) { wing ->
                val profile = TargetTestProfile.wing(wing.id, wing.wingName, wing.role == WingRole.BOMBER)
                Entry(
                    profile,
                    wing,
                    wing.role.name,
                    wing.variant?.hullSpec?.spriteName ?: "",
                    wing.variant?.hullSpec?.manufacturer ?: "",
                    TargetTestCompatibility.check(profile),
                )
            }
        }
    }.distinctBy { it.profile }
        .sortedBy { it.profile.displayName() }

    private fun shipCandidates(): List<ShipHullSpecAPI> {
        // Keeps hulls of a warship size that are not modules and, when ownedHullIds is set, that
        // the player owns.
        val eligible = eligible(Global.getSettings().allShipHullSpecs) { hull ->
            selectableHull(hull) && inScope(hull.hullId, ownedHullIds)
        }
        val result = SayaHullPrefilter.ships(
            eligible,
            RefitSettings.targetTestSayaHullPrefilter,
        )
        // Records prefilter details from the result, passing the hull count from before
        // prefiltering.
        hullPrefilter = result.fields(eligible.size)
        return result.values
    }

    private fun ownedHullIds(): Set<String>? {
        if (!RefitSettings.targetTestOwnedShipsOnly || Global.getCurrentState() != GameState.CAMPAIGN) return null
        val sector = Global.getSector() ?: return null
        // The LinkedHashSet drops duplicate hull ids but keeps discovery order: player fleet,
        // player cargo, each market's storage submarket, then the fob storage.
        return LinkedHashSet<String>().also { ids ->
            fun add(values: List<FleetMemberAPI>) = values.forEach { ids.add(it.hullSpec.hullId) }
            add(sector.playerFleet.fleetData.membersListCopy)
            sector.playerFleet.cargo.mothballedShips?.membersListCopy?.let(::add)
            sector.economy.marketsCopy.forEach { market ->
                market.getSubmarket("storage")?.cargo?.mothballedShips?.membersListCopy?.let(::add)
            }
            if (Global.getSettings().modManager.isModEnabled("fob")) {
                // A failure while reading the fob storage is caught and recorded in
                // storageProviders, so the ids already gathered from other sources are still
                // returned.
                try {
                    val storage = borkenStorage(sector, true)
                    storage?.mothballedShips?.membersListCopy?.let(::add)
                    storageProviders["fob:private-crystal-hole"] =
                        if (storage == null) "not-created" else "read"
                } catch (error: Exception) {
                    storageProviders["fob:private-crystal-hole"] =
                        "read-failed:${error.javaClass.simpleName}"
                }
            }
        }
    }

    fun filtered(facet: String?, shipType: String?, extra: ProductionOrderExtraFilters.State): List<Entry> {
        val extraPredicate = ProductionOrderExtraFilters.predicate(extra)
        return entries.filter { entry ->
            val source = ModSource.id(entry.spec.sourceMod?.id) ?: "__calvavo_vanilla__"
            if (shipType != null) {
                // Any ship type filter rejects missile and wing entries outright.
                val hull = entry.spec as? ShipHullSpecAPI ?: return@filter false
                val types = ProductionOrderFilters.ship(
                    hull.hullId,
                    hull.hullSize,
                    hull.isPhase,
                    hull.hints.contains(ShipHullSpecAPI.ShipTypeHints.PHASE),
                    hull.isCivilianNonCarrier,
                    hull.isCarrier,
                    hull.manufacturer,
                )
                // A hull passes if the requested type appears in either types or anyTypes.
                if (shipType !in types.types && shipType !in types.anyTypes) return@filter false
            }
            // An empty selection set means no restriction on that field.
            extraPredicate(entry.spec) &&
            (facet == null || entry.facet == facet) &&
            (state.selectedSourceModIds.isEmpty() || source in state.selectedSourceModIds) &&
            (state.selectedDesignTypes.isEmpty() || entry.maker in state.selectedDesignTypes) &&
            state.input.searchQuery().matches(
                SearchDocument(
                    name = "${entry.profile.displayName()} ${entry.profile.wing ?: entry.profile.missile ?: entry.profile.variant}",
                    maker = entry.maker,
                    modName = entry.spec.sourceMod?.name ?: "Starsector",
                    modId = source,
                ),
                false,
            )
        }
    }

    companion object {
        /**
         * Accepts only the four warship sizes, which excludes fighters and any other size, and
         * rejects hulls hinted as modules.
         */
        fun selectableHull(hull: ShipHullSpecAPI): Boolean =
            hull.hullSize in listOf(
                ShipAPI.HullSize.FRIGATE,
                ShipAPI.HullSize.DESTROYER,
                ShipAPI.HullSize.CRUISER,
                ShipAPI.HullSize.CAPITAL_SHIP,
            ) &&
                ShipHullSpecAPI.ShipTypeHints.MODULE !in hull.hints

        /**
         * Although the parameter is named for hulls, this is also applied to weapon and wing ids.
         * A null set admits everything.
         */
        fun inScope(hullId: String, ownedHullIds: Set<String>?): Boolean =
            ownedHullIds == null || hullId in ownedHullIds

        /**
         * Returns null when disabled or when the entity, its market or the submarket is missing.
         * ownedHullIds records that null result as not-created.
         */
        fun borkenStorage(sector: SectorAPI, enabled: Boolean): CargoAPI? {
            if (!enabled) return null
            val storage = sector.getEntityById("FOB_pchStorage") ?: return null
            val market = storage.market ?: return null
            return market.getSubmarket("FOB_privateCrystalHole")?.cargo
        }
    }
}
