/*
 * Holds the single process-wide layout schema from which picker screens resolve their layout
 * trees. load reads and parses the primary JSON config and installs it when valid. Otherwise it
 * tries a second file, and if that also fails it keeps a built-in tree for every picker kind and
 * forces every preset lookup to NORMAL. load and installValidated write the volatile fields
 * active, lastErrors and fallbackToNormal together, and resolve and panel read them. The emergency
 * builders assemble the built-in tree from slots, rows, columns and an overlay, with ids prefixed
 * by the lowercased kind name.
 */
package calvavo.ui.layout

import com.fs.starfarer.api.Global
import calvavo.api.search.FilterLayout
import calvavo.api.ui.UiGridTracks
import calvavo.api.ui.UiVisibility
import calvavo.diagnostics.RFDebugLog

object LayoutSchemaRegistry {
    private const val fileName = "calvavo_layout_tree.json"
    private const val fallbackFileName = "internal/calvavo_layout_tree_fallback.json"

    /**
     * Built lazily once, and the same instance serves as the initial active schema and as the last
     * resort in load.
     */
    val emergencyNormal: LayoutSchema by lazy { createEmergencyNormal() }

    @Volatile
    var active: LayoutSchema = emergencyNormal
        private set

    @Volatile
    var lastErrors: List<LayoutSchemaError> = emptyList()
        private set

    @Volatile
    private var fallbackToNormal = false

    /**
     * Example: with fallbackToNormal set, resolve("ALTSTYLE", WEAPON) asks the active schema for
     * ("NORMAL", WEAPON), the key under which the emergency schema stores its trees.
     */
    fun resolve(preset: String, kind: PickerKind): PickerLayoutTree =
        active.resolve(if (fallbackToNormal) "NORMAL" else preset, kind)

    fun panel(name: String): LayoutConfigNode? =
        active.panels[name]

    /**
     * Performs no checks of its own and resets all three fields exactly as a successful primary
     * load does.
     */
    internal fun installValidated(schema: LayoutSchema) {
        active = schema
        lastErrors = emptyList()
        fallbackToNormal = false
    }

    fun load() {
        // Any exception while loading, such as a missing file or malformed JSON, becomes a single
        // error at path "$" instead of propagating, so both outcomes reach the same validity
        // check.
        val primary = runCatching {
            Global.getSettings().loadJSON("data/config/$fileName", "calvavo")
        }.fold(
            { LayoutSchemaParser.parse(it) },
            { LayoutSchemaResult(null, listOf(LayoutSchemaError("$", "could not load JSON: ${it.message}"))) }
        )
        if (primary.valid) {
            active = primary.schema!!
            lastErrors = emptyList()
            fallbackToNormal = false
            return
        }
        val fallback = runCatching {
            Global.getSettings().loadJSON("data/config/$fallbackFileName", "calvavo")
        }.fold(
            { LayoutSchemaParser.parse(it) },
            { LayoutSchemaResult(null, listOf(LayoutSchemaError("$", "could not load fallback JSON: ${it.message}"))) }
        )
        // An unusable fallback file leaves the built-in tree active and forces every preset to NORMAL.
        active = fallback.schema ?: emergencyNormal
        // Example: a primary file with two errors and a valid fallback leaves exactly those two
        // errors; an invalid fallback appends its own.
        lastErrors = primary.errors + if (fallback.valid) emptyList() else fallback.errors
        fallbackToNormal = !fallback.valid
        // Logging is wrapped so that a logging failure cannot abort load after the new state has
        // already been written.
        runCatching {
            RFDebugLog.event("layoutSchema", "fallback", mapOf(
                "file" to fileName,
                "source" to if (fallback.valid) fallbackFileName else "emergency-normal",
                "errors" to lastErrors.map { "${it.path}: ${it.message}" }
            ))
        }
    }

    /**
     * Maps each picker kind to emergencyTree with its default arguments, so only the plain NORMAL
     * variant is built, and stores that map under the preset "NORMAL".
     */
    internal fun createEmergencyNormal(): LayoutSchema = LayoutSchema(
        version = 5,
        layouts = PickerKind.entries.associateWith(::emergencyTree).let { mapOf("NORMAL" to it) }
    )

    /**
     * The search row spans the results area in the alternative or compact layout and the chrome
     * otherwise; only weapon pickers get an action row.
     */
    private fun emergencyToolbar(prefix: String, alt: Boolean, compact: Boolean, kind: PickerKind) = LayoutConfigNode.Slot(
        id = "$prefix.toolbar",
        slot = PickerSlot.TOOLBAR,
        LayoutStyleSpec(),
        children = buildList {
            add(LayoutConfigNode.Slot("$prefix.searchRow", PickerSlot.SEARCH_ROW, LayoutStyleSpec(), span = if (alt || compact) ToolbarSpan.RESULTS else ToolbarSpan.CHROME))
            if (kind == PickerKind.WEAPON) add(LayoutConfigNode.Slot("$prefix.actionRow", PickerSlot.ACTION_ROW, LayoutStyleSpec(), span = ToolbarSpan.RESULTS))
        }
    )

    private fun emergencySlot(prefix: String, name: String, slot: PickerSlot, size: LayoutStyleSpec = LayoutStyleSpec()) =
        LayoutConfigNode.Slot("$prefix.$name", slot, size)

    // Weapon property groups take their layout from the filter spec instead of columns/heading.
    private fun emergencyGroup(prefix: String, name: String, slot: PickerSlot, columns: Int, heading: Boolean?, dividerBefore: Boolean = false) =
        LayoutConfigNode.Slot(
            id = "$prefix.filter.$name",
            slot = slot,
            LayoutStyleSpec(),
            columns = if (slot == PickerSlot.WEAPON_PROPERTIES) null else columns,
            heading = if (slot == PickerSlot.WEAPON_PROPERTIES) null else heading,
            dividerBefore = dividerBefore,
            filterLayout = if (slot == PickerSlot.WEAPON_PROPERTIES) FilterLayout(titleTrack = "weapon-properties") else null,
            propertyPresentation = PropertyPresentation.GROUPED,
            shortTitles = slot == PickerSlot.WEAPON_PROPERTIES
        )

    /**
     * The order of adds is the order in which groups appear. For weapons, properties come before
     * damage in the alternative layout and after range otherwise. For wings, manning and damage
     * swap places. Range drops its heading only in non-alternative compact mode, and dividers
     * precede range and source only in the plain normal layout.
     */
    private fun emergencyGroups(prefix: String, kind: PickerKind, alt: Boolean, compact: Boolean): List<LayoutConfigNode> = buildList {
        if (kind == PickerKind.WEAPON) {
            add(emergencyGroup(prefix, "availability", PickerSlot.AVAILABILITY, 3, false))
            add(emergencyGroup(prefix, "weaponType", PickerSlot.WEAPON_TYPE, 3, false))
            if (alt) add(emergencyGroup(prefix, "properties", PickerSlot.WEAPON_PROPERTIES, 6, false))
            add(emergencyGroup(prefix, "damage", PickerSlot.DAMAGE_TYPE, 4, false))
            add(emergencyGroup(prefix, "range", PickerSlot.RANGE, 1, if (!alt && compact) null else false, dividerBefore = !alt && !compact))
            if (!alt) add(emergencyGroup(prefix, "properties", PickerSlot.WEAPON_PROPERTIES, 3, false))
            add(emergencyGroup(prefix, "source", PickerSlot.MOD_SOURCE, 1, false, dividerBefore = !alt && !compact))
        } else {
            add(emergencyGroup(prefix, "availability", PickerSlot.AVAILABILITY, 3, false))
            add(emergencyGroup(prefix, "wingType", PickerSlot.WING_TYPE, 3, false))
            if (alt) add(emergencyGroup(prefix, "manning", PickerSlot.MANNING, 2, false)) else add(emergencyGroup(prefix, "damage", PickerSlot.DAMAGE_TYPE, 4, false))
            if (alt) add(emergencyGroup(prefix, "damage", PickerSlot.DAMAGE_TYPE, 4, false)) else add(emergencyGroup(prefix, "manning", PickerSlot.MANNING, 2, false))
            add(emergencyGroup(prefix, "range", PickerSlot.RANGE, 1, if (!alt && compact) null else false, dividerBefore = !alt && !compact))
            add(emergencyGroup(prefix, "source", PickerSlot.MOD_SOURCE, 1, false, dividerBefore = !alt && !compact))
        }
    }

    private fun emergencyTree(kind: PickerKind, alt: Boolean = false, compact: Boolean = false): PickerLayoutTree {
        val prefix = kind.name.lowercase()
        val railWidth = LayoutStyleSpec(
            minWidth = LayoutMetricValue.Reference("picker.sidebar.minWidth"),
            preferredWidth = LayoutMetricValue.Reference("picker.sidebar.preferredWidth"),
            maxWidth = LayoutMetricValue.Reference("picker.sidebar.maxWidth")
        )
        val grow = LayoutStyleSpec(grow = 1f)
        val allGroups = emergencyGroups(prefix, kind, alt, compact)
        // Source is split from the other groups because the alternative rail shows only source,
        // while the rest become fixed filters.
        val source = allGroups.filterIsInstance<LayoutConfigNode.Slot>().filter { it.slot == PickerSlot.MOD_SOURCE }
        val fixedFlat = allGroups.filterIsInstance<LayoutConfigNode.Slot>().filterNot { it.slot == PickerSlot.MOD_SOURCE }
        // In the alternative weapon layout the damage filter moves into the result header.
        val headerDamage = alt && kind == PickerKind.WEAPON
        // Alternative weapon layout drops damage here and restyles properties as six collapsed
        // columns of combined toggles. Alternative wing layout pulls damage and range into one row
        // appended after the other groups. Otherwise the list is unchanged, and it is placed in
        // the tree only when alt is set.
        val fixed = if (headerDamage) {
            fixedFlat.filterNot { it.slot == PickerSlot.DAMAGE_TYPE }.map { group ->
                if (group.slot == PickerSlot.WEAPON_PROPERTIES) {
                    group.copy(
                        filterLayout = FilterLayout(tracks = UiGridTracks.Fixed(6), titleVisibility = UiVisibility.COLLAPSED, titleTrack = "weapon-properties"),
                        propertyPresentation = PropertyPresentation.COMBINED_TOGGLES
                    )
                } else {
                    group
                }
            }
        } else if (alt) {
            // first throws when nothing matches, but emergencyGroups always adds both damage and
            // range for wings.
            val damage = fixedFlat.first { it.slot == PickerSlot.DAMAGE_TYPE }
            val range = fixedFlat.first { it.slot == PickerSlot.RANGE }
            fixedFlat.filterNot { it.slot == PickerSlot.DAMAGE_TYPE || it.slot == PickerSlot.RANGE } +
                LayoutConfigNode.Row("$prefix.filter.damageRange", LayoutStyleSpec(), listOf(damage, range))
        } else {
            fixedFlat
        }
        val rail = LayoutConfigNode.Slot(
            "$prefix.rail",
            PickerSlot.RAIL,
            railWidth,
            children = if (alt) {
                source
            } else {
                buildList {
                    if (!compact) add(emergencySlot(prefix, "filterTitle", PickerSlot.FILTER_TITLE))
                    addAll(allGroups)
                }
            }
        )
        val resultsChildren = mutableListOf<LayoutConfigNode>()
        // The toolbar goes inside the results column for alternative or compact layouts and at the
        // root otherwise, so each tree gets exactly one.
        if (alt || compact) resultsChildren += emergencyToolbar(prefix, alt, compact, kind)
        if (alt) resultsChildren += LayoutConfigNode.Slot("$prefix.fixed", PickerSlot.FIXED_FILTERS, LayoutStyleSpec(), children = fixed)
        val resultHeader = emergencySlot(prefix, "resultHeader", PickerSlot.RESULT_HEADER)
        // The header carries the damage filter only in the alternative weapon layout; every other
        // layout gives it no children.
        resultsChildren += resultHeader.copy(children = if (headerDamage) listOf(fixedFlat.first { it.slot == PickerSlot.DAMAGE_TYPE }) else emptyList())
        resultsChildren += emergencySlot(prefix, "resultList", PickerSlot.RESULT_LIST, grow)
        val results = LayoutConfigNode.Column("$prefix.results", grow, resultsChildren)
        val body = LayoutConfigNode.Row(
            "$prefix.body",
            LayoutStyleSpec(),
            if (alt && kind == PickerKind.WING) listOf(results, rail) else listOf(rail, results)
        )
        val overlay = LayoutConfigNode.Overlay("$prefix.overlay", LayoutStyleSpec(), listOf(emergencySlot(prefix, "detail", PickerSlot.DETAIL_OVERLAY)))
        val rootChildren = mutableListOf<LayoutConfigNode>()
        if (!alt && !compact) rootChildren += emergencyToolbar(prefix, alt, compact, kind)
        rootChildren += body
        rootChildren += overlay
        return PickerLayoutTree(
            id = "${if (alt) "ALTSTYLE" else if (compact) "COMPACT" else "NORMAL"}:${kind.name}",
            root = LayoutConfigNode.Column("$prefix.root", LayoutStyleSpec(), rootChildren)
        )
    }
}
