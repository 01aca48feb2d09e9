/*
 * Builds and caches, per game data CSV, the set of design (tech/manufacturer) names each enabled
 * mod and the core game contribute, and uses it to group design names into picker branches by
 * owner. sourceCatalog reads the core CSV, every enabled mod's copy of that CSV and, for ships,
 * hull skin files, then caches the result under a design path that folds wing data into ship data.
 * designBranches and the picker helpers consume those DesignSource lists; prewarm fills the cache
 * ahead of use in enhanced mode, and the mod helpers give vanilla-first ordering, tooltips and
 * id-to-name choices.
 */
package calvavo.sources

import com.fs.starfarer.api.Global
import org.json.JSONArray
import org.json.JSONObject
import calvavo.configuration.PanelTakeoverMode
import calvavo.diagnostics.RFDebugLog
import calvavo.localization.I18n

object SourceCatalogs {
    const val VANILLA_SOURCE_ID: String = "__calvavo_vanilla__"

    private const val SHIP_DATA = "data/hulls/ship_data.csv"
    private const val WEAPON_DATA = "data/weapons/weapon_data.csv"
    private const val WING_DATA = "data/hulls/wing_data.csv"
    private const val DESIGN_SHARED_ID = "design:shared"

    data class Entry(val id: String, val label: String)

    data class DesignSource(
        val modId: String,
        val name: String,
        val design: String,
    )

    data class DesignBranch(
        val id: String,
        val label: String,
        val entries: List<Entry>,
    )

    data class SourceCatalog(
        val designs: List<DesignSource>,
    )

    /**
     * Filled lazily by sourceCatalog and never cleared here, so a catalog built once is reused for
     * the object's lifetime.
     */
    private val sourceCatalogs = mutableMapOf<String, SourceCatalog>()

    /**
     * Vanilla sorts first because false orders before true; the rest sort by lowercase name, then
     * id as a tiebreak.
     */
    fun orderMods(sources: List<ModSource>): List<ModSource> =
        sources.sortedWith(compareBy<ModSource> { it.id != VANILLA_SOURCE_ID }.thenBy { it.name.lowercase() }.thenBy { it.id })

    fun prewarm(
        mode: PanelTakeoverMode,
        load: (String) -> Unit = { sourceCatalog(it) },
    ) {
        // Each path is loaded under its own runCatching, so a failing ship catalog still lets the
        // weapon catalog load; wing data needs no prewarm because it maps to the ship catalog.
        if (mode != PanelTakeoverMode.ENHANCED) return
        listOf(SHIP_DATA, WEAPON_DATA).forEach { path ->
            runCatching { load(path) }.onFailure {
                RFDebugLog.error("Production design catalog prewarm failed: $path", it)
            }
        }
    }

    // Wing data shares the ship design catalog.
    internal fun designCatalogPath(path: String): String =
        if (path == WING_DATA) SHIP_DATA else path

    internal fun skinResourcePath(path: String): String? {
        // Backslashes are normalized and everything before the skins folder is cut, e.g.
        // "x\data\hulls\skins\a.skin" gives "data/hulls/skins/a.skin"; non-skin paths give null.
        val normalized = path.replace('\\', '/')
        val start = normalized.indexOf("data/hulls/skins/")
        return if (start >= 0 && normalized.endsWith(".skin")) normalized.substring(start) else null
    }

    internal fun skinDesign(json: JSONObject): String? =
        json.takeIf { it.has("tech") }?.getString("tech")

    // A blank CSV design falls back to the loaded spec's manufacturer only for core (non-mod) weapons.
    internal fun coreWeaponDesign(
        csvDesign: String,
        loadedDesign: String?,
        sourceModId: String?,
    ): String? =
        when {
            // For example, ("", "Midline", null) gives "Midline", ("", "Midline", "somemod") gives
            // null, and any non-blank csvDesign wins outright.
            csvDesign.isNotBlank() -> csvDesign
            sourceModId == null -> loadedDesign?.takeIf { it.isNotBlank() }
            else -> null
        }

    fun sourceCatalog(path: String): SourceCatalog = run {
        val designPath = designCatalogPath(path)
        // getOrPut stores nothing when the block throws, so a failed build is retried on the next
        // call.
        sourceCatalogs.getOrPut(designPath) {
            val startedAt = System.nanoTime()
            val settings = Global.getSettings()
            val designs =
                linkedSetOf<DesignSource>()
            var weaponDefaultsResolved = 0
            var weaponDefaultsUnresolved = 0
            fun read(rows: JSONArray?, owner: String, name: String) {
                if (rows == null) return
                for (index in 0 until rows.length()) {
                    val row = rows.optJSONObject(index) ?: continue
                    val id = row.optString("id")
                    // Rows lacking an id, commented out with "#", or without the design column are
                    // skipped; a present but blank design is still recorded.
                    if (id.isBlank() || id.startsWith("#") || !row.has("tech/manufacturer")) continue
                    val rawDesign = row.optString("tech/manufacturer")
                    val design =
                        if (owner == VANILLA_SOURCE_ID && designPath == WEAPON_DATA && rawDesign.isBlank()) {
                            val effective =
                                runCatching { settings.getWeaponSpec(id) }.getOrNull()?.let {
                                    coreWeaponDesign(rawDesign, it.manufacturer, it.sourceMod?.id)
                                }
                            if (effective != null) weaponDefaultsResolved++ else weaponDefaultsUnresolved++
                            effective ?: rawDesign
                        } else {
                            rawDesign
                        }
                    designs.add(DesignSource(owner, name, design))
                }
            }

            // A missing core CSV aborts the whole build with an error, unlike mod CSVs, whose load
            // failures are treated as absent.
            read(
                settings.loadCSV(designPath, false)
                    ?: error("core_source_catalog_unavailable:$designPath"),
                VANILLA_SOURCE_ID,
                "",
            )
            settings.modManager.enabledModsCopy.forEach { mod ->
                read(runCatching { settings.loadCSV(designPath, mod.id) }.getOrNull(), mod.id, mod.name)
            }
            var skinAttempts = 0
            var skinLoaded = 0
            // Skins also apply to wing requests, since those resolve to the ship path; toSet loads
            // a skin file shared by several hulls only once, and every skin design is credited to
            // vanilla.
            if (designPath == SHIP_DATA) {
                settings.allShipHullSpecs
                    .mapNotNull { skinResourcePath(it.shipFilePath.orEmpty()) }
                    .toSet()
                    .forEach { path ->
                        skinAttempts++
                        val skin =
                            runCatching { settings.loadJSON(path, false) }.getOrNull() ?: return@forEach
                        skinLoaded++
                        skinDesign(skin)?.let { design -> designs.add(DesignSource(VANILLA_SOURCE_ID, "", design)) }
                    }
            }
            RFDebugLog.event(
                "production_order_ui",
                "source_catalog",
                mapOf(
                    "path" to designPath,
                    "designs" to designs.size,
                    "skinAttempts" to skinAttempts,
                    "skinLoaded" to skinLoaded,
                    "weaponDefaultsResolved" to weaponDefaultsResolved,
                    "weaponDefaultsUnresolved" to weaponDefaultsUnresolved,
                    "elapsedMs" to (System.nanoTime() - startedAt) / 1_000_000.0,
                ),
            )
            SourceCatalog(designs.toList())
        }
    }

    private fun designBranchesKey(value: String): String =
        value.trim().lowercase()

    fun designBranches(
        entries: List<Entry>,
        sources: List<DesignSource>,
    ): List<DesignBranch> {
        // Designs are matched after trimming and lowercasing, so " Midline" and "midline" share
        // one group.
        val branchesByOwner = sources.groupBy { designBranchesKey(it.design) }
        val categorized = LinkedHashMap<String, MutableList<Entry>>()
        // The first entry is skipped because callers put a blank placeholder there, as
        // pickerDesignBranchesWithSources does.
        entries.drop(1).forEach { entry ->
            val designOwners = branchesByOwner[designBranchesKey(entry.id)].orEmpty()
            val owners = designOwners.map { it.modId }.distinct()
            // A design that vanilla and a mod both list goes to vanilla; one listed only by mod A
            // goes to A; one listed by two mods, or by none, goes to the shared branch.
            val ownerId = when {
                entry.id.isBlank() -> DESIGN_SHARED_ID
                VANILLA_SOURCE_ID in owners -> VANILLA_SOURCE_ID
                else -> owners.singleOrNull() ?: DESIGN_SHARED_ID
            }
            categorized.getOrPut(ownerId) { mutableListOf() }.add(entry)
        }
        return categorized.map { (ownerId, children) ->
            val label = when (ownerId) {
                DESIGN_SHARED_ID -> I18n.text("hullmods.sharedDesigns")
                VANILLA_SOURCE_ID -> I18n.text("source.vanilla")
                else -> sources.firstOrNull { it.modId == ownerId }?.name ?: ownerId
            }
            DesignBranch(ownerId, label, children)
        }.sortedWith(compareBy<DesignBranch> {
            when (it.id) {
                VANILLA_SOURCE_ID -> 0
                DESIGN_SHARED_ID -> 1
                else -> 2
            }
        }.thenBy { it.label }.thenBy { it.id })
    }

    fun pickerDesignBranches(weapon: Boolean, designNames: Collection<String>): List<DesignBranch> {
        val path = if (weapon) WEAPON_DATA else SHIP_DATA
        return pickerDesignBranchesWithSources(designNames, sourceCatalog(path).designs)
    }

    fun pickerDesignBranchesWithSources(
        designNames: Collection<String>,
        sources: List<DesignSource>,
    ): List<DesignBranch> {
        // Duplicates are removed and names sorted so the branches list designs alphabetically.
        val allDesigns = designNames.distinct().sorted()
            .map { design -> Entry(design, design) }
        val allEntries = listOf(Entry("", "")) + allDesigns
        return designBranches(allEntries, sources)
    }

    fun modTooltip(id: String, name: String): String =
        when (id) {
            VANILLA_SOURCE_ID -> I18n.text("source.vanilla")
            else -> if (name == id) name else "$name\n$id"
        }

    fun modChoices(items: List<Pair<String?, String?>>): Map<String, String> =
        mutableMapOf<String, String>().apply {
            items.forEach { (id, name) ->
                val nativeId = ModSource.id(id) ?: VANILLA_SOURCE_ID
                putIfAbsent(
                    nativeId,
                    if (nativeId == VANILLA_SOURCE_ID) "Vanilla 原版" else ModSource.name(nativeId, name),
                )
            }
        }.toSortedMap()
}
