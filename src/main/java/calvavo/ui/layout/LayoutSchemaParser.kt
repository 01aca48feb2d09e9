/*
 * Turns a version-5 JSON layout document into a LayoutSchema and reports every problem it finds,
 * each with a JSON-path-style location, instead of stopping at the first one. parse(text) handles
 * JSON syntax failures; parse(root) walks the top level, the layout tree for each preset and
 * picker kind, and the named panels. parseNode, parseStyle, parseMetric, parseFilterLayout and
 * parseChildren build LayoutConfigNode trees. validateTree then checks each picker tree's
 * topology. One mutable error list is passed through every helper, and a schema is returned only
 * when that list ends up empty.
 */
package calvavo.ui.layout

import org.json.JSONObject
import calvavo.api.search.FilterLayout
import calvavo.api.search.FilterTitlePlacement
import calvavo.api.ui.UiGridCellSizing
import calvavo.api.ui.UiGridTracks
import calvavo.api.ui.UiTextAppearance
import calvavo.api.ui.UiVisibility

/** Strict v5 parser citing every invalid field path. */
object LayoutSchemaParser {
    /**
     * If JSONObject construction throws, the result is a single error at "$" carrying the parser
     * message; otherwise fold hands the object to the structural overload below.
     */
    fun parse(text: String): LayoutSchemaResult = runCatching { JSONObject(text) }.fold(::parse) { error ->
        LayoutSchemaResult(null, listOf(LayoutSchemaError("$", "invalid JSON: ${error.message}")))
    }

    /**
     * The result holds either a schema with no errors or a null schema with the full error list,
     * never both; every check below appends to one list and keeps going.
     */
    fun parse(root: JSONObject): LayoutSchemaResult {
        val errors = mutableListOf<LayoutSchemaError>()
        // A missing or non-numeric version reads as -1, which fails the check, but parsing
        // continues so later errors are still reported.
        val version = root.optInt("version", -1)
        if (version != 5) errors += LayoutSchemaError("$.version", "supported version is 5")
        root.rejectUnknown(setOf("version", "layouts", "panels"), "$", errors)
        val layoutTrees = root.optJSONObject("layouts")
        // When layouts is absent, layoutTrees stays null, so the preset loop below also reports
        // each preset and each kind as missing, giving a cascade of errors rather than one.
        if (layoutTrees == null) errors += LayoutSchemaError("$.layouts", "object is required")
        else layoutTrees.rejectUnknown(setOf("normal", "compact", "altstyle"), "$.layouts", errors)

        // LinkedHashMap keeps the presets in NORMAL, COMPACT, ALTSTYLE order; the map keys stay
        // uppercase while the JSON keys are lowercase.
        val layouts = LinkedHashMap<String, Map<PickerKind, PickerLayoutTree>>()
        for (preset in listOf("NORMAL", "COMPACT", "ALTSTYLE")) {
            val key = preset.lowercase()
            val node = layoutTrees?.optJSONObject(key)
            // The allowed kind keys are fixed literals, while the loop below reads kinds from
            // PickerKind.entries using each lowercased name.
            if (node != null) node.rejectUnknown(setOf("weapon", "wing"), "$.layouts.$key", errors)
            val byKind = LinkedHashMap<PickerKind, PickerLayoutTree>()
            if (node == null) errors += LayoutSchemaError("$.layouts.$key", "object is required")
            for (kind in PickerKind.entries) {
                val kindKey = kind.name.lowercase()
                val layoutPath = "$.layouts.$key.$kindKey"
                val layout = node?.optJSONObject(kindKey)
                if (layout == null) {
                    errors += LayoutSchemaError(layoutPath, "layout is required")
                    // A missing layout skips only this kind; the other kinds and presets are still
                    // checked.
                    continue
                }
                val parsed = parseNode(layout, "$layoutPath.root", errors)
                // parseNode returns null for an unknown node type or slot and has already recorded
                // why, so nothing more is added here.
                if (parsed == null) continue
                // The tree is stored before validation; validation errors do not remove it, but
                // any error discards the whole schema at the end. Example name: "COMPACT:WEAPON".
                byKind[kind] = PickerLayoutTree("$preset:${kind.name}", parsed)
                validateTree(parsed, layoutPath, kind, errors)
            }
            // A preset whose kinds all failed is left out, which only matters if no error was
            // recorded, and that case cannot happen here.
            if (byKind.isNotEmpty()) layouts[preset] = byKind.toMap()
        }
        val panels = LinkedHashMap<String, LayoutConfigNode>()
        val panelObject = root.optJSONObject("panels")
        // Required panels come from the contract's slot names, so errors follow the contract's key
        // order rather than the document's.
        for (name in PanelLayoutContract.slots.keys) {
            val panelPath = "$.panels.$name"
            val object_ = panelObject?.optJSONObject(name)
            if (object_ == null) {
                errors += LayoutSchemaError(panelPath, "panel layout is required")
                continue
            }
            // Panel nodes are parsed at the panel path itself, not under a ".root" child as picker
            // layouts are.
            val parsedPanel = parseNode(object_, panelPath, errors)
            if (parsedPanel != null) {
                // Contract findings are appended, and the panel is kept whether or not it passed.
                errors += PanelLayoutContract.validate(name, parsedPanel, panelPath)
                panels[name] = parsedPanel
            }
        }
        // Keys outside the contract are reported; an absent panels object adds nothing here,
        // because every required panel was already reported as missing above.
        panelObject?.keys()?.asSequence()
            ?.filter { it !in PanelLayoutContract.slots.keys }
            ?.forEach { errors += LayoutSchemaError("$.panels.$it", "unknown panel layout") }
        return if (errors.isEmpty()) LayoutSchemaResult(
            LayoutSchema(version, layouts.toMap(), panels.toMap()),
            emptyList()
        ) else LayoutSchemaResult(null, errors.toList())
    }

    /**
     * Reports every key not in allowed as its own error under path and never stops early, so one
     * object can yield several unknown-field errors.
     */
    private fun JSONObject.rejectUnknown(
        allowed: Set<String>,
        path: String,
        errors: MutableList<LayoutSchemaError>
    ) {
        keys().asSequence().filter { it !in allowed }
            .forEach { errors += LayoutSchemaError("$path.$it", "unknown field '$it'") }
    }

    private fun parseNode(
        json: JSONObject,
        path: String,
        errors: MutableList<LayoutSchemaError>
    ): LayoutConfigNode? {
        // Type is trimmed and lowercased, so "Row" matches row; a missing type becomes "" and
        // lands in the unknown-type branch.
        val type = json.optString("type", "").trim().lowercase()
        val id = json.optString("id", "").trim()
        if (id.isEmpty()) errors += LayoutSchemaError("$path.id", "non-empty id is required")
        // Slot-only fields are accepted only on slot nodes; a column carrying "columns", for
        // example, gets an unknown-field error.
        val allowed = setOf("type", "id", "style", "children") + if (type == "slot") {
            setOf("slot", "columns", "heading", "filterLayout", "propertyPresentation", "shortTitles", "span", "dividerBefore")
        } else emptySet()
        json.rejectUnknown(allowed, path, errors)
        // A style that is present but not an object, including JSON null, is reported; parseStyle
        // then receives null and falls back to the default spec.
        if (json.has("style") && json.optJSONObject("style") == null) {
            errors += LayoutSchemaError("$path.style", "object is required")
        }
        val style = parseStyle(json.optJSONObject("style"), "$path.style", errors)
        return when (type) {
            "column" -> LayoutConfigNode.Column(id, style, parseChildren(json, errors, path))
            "row" -> LayoutConfigNode.Row(id, style, parseChildren(json, errors, path))
            "overlay" -> LayoutConfigNode.Overlay(id, style, parseChildren(json, errors, path))
            "scroll" -> LayoutConfigNode.Scroll(id, style, parseChildren(json, errors, path))
            "slot" -> {
                // Slot names are uppercased, so "toolbar" matches TOOLBAR.
                val slotName = json.optString("slot", "").trim().uppercase()
                // On an unknown slot, the error is recorded and parseNode returns null, dropping
                // the node; its children are never parsed, so their own errors go unreported.
                val slot = PickerSlot.entries.firstOrNull { it.name == slotName } ?: run {
                    errors += LayoutSchemaError("$path.slot", "unknown slot '$slotName'"); null
                } ?: return null
                // Columns stay null when absent; a value that optInt cannot read becomes 0 and
                // fails the at-least-1 rule.
                val columns = if (json.has("columns")) json.optInt("columns", 0) else null
                if (columns != null && columns < 1) errors += LayoutSchemaError("$path.columns", "must be at least 1")
                // Heading is three-state: null when absent, otherwise the parsed boolean.
                // validateTree relies on telling null apart from false.
                val heading = if (json.has("heading")) json.optBoolean("heading") else null
                val filterJson = json.optJSONObject("filterLayout")
                val filterLayout = filterJson?.let { parseFilterLayout(it, path, errors) }
                // A filterLayout that is present but not an object leaves filterJson null, which
                // triggers this error; parseFilterLayout itself never returns null.
                if (json.has("filterLayout") && filterLayout == null) {
                    errors += LayoutSchemaError(path, "filterLayout object required")
                }
                // This checks only the declared keys; validateTree checks the resulting values
                // again on the built node.
                if (slot != PickerSlot.WEAPON_PROPERTIES && (json.has("shortTitles") || json.has("propertyPresentation"))) {
                    errors += LayoutSchemaError(path, "property content declarations only apply to weapon properties")
                }
                // The value must be a real JSON boolean, so a string such as "true" is reported
                // here.
                if (json.has("shortTitles") && json.opt("shortTitles") !is Boolean) {
                    errors += LayoutSchemaError(path, "shortTitles must be boolean")
                }
                // Defaults to GROUPED and matches names case-sensitively, unlike slot and span,
                // which are uppercased first.
                val propertyPresentationName = json.optString("propertyPresentation", "GROUPED")
                val propertyPresentation = PropertyPresentation.entries
                    .firstOrNull { it.name == propertyPresentationName }
                if (propertyPresentation == null) {
                    errors += LayoutSchemaError(path, "unknown property presentation")
                }
                // optString turns non-string values into text, so a span of 5 becomes "5", matches
                // no ToolbarSpan, and is reported below.
                val span = if (json.has("span")) {
                    json.optString("span").uppercase().let { value -> ToolbarSpan.entries.firstOrNull { it.name == value } }
                } else null
                if (json.has("span") && span == null) errors += LayoutSchemaError("$path.span", "unknown toolbar span")
                // The slot node is built even when errors were recorded above, so tree validation
                // can still run and report more.
                LayoutConfigNode.Slot(
                    id, slot, style, columns, heading, span, parseChildren(json, errors, path),
                    json.optBoolean("dividerBefore", false), filterLayout,
                    propertyPresentation ?: PropertyPresentation.GROUPED,
                    json.optBoolean("shortTitles", false)
                )
            }
            else -> {
                // An unknown type drops the node; parseChildren and the callers skip the null.
                errors += LayoutSchemaError("$path.type", "unknown node type '$type'")
                null
            }
        }
    }

    /**
     * Always returns a FilterLayout: each invalid part is reported and replaced by a default, so a
     * caller only has to detect a non-object filterLayout.
     */
    private fun parseFilterLayout(
        value: JSONObject,
        path: String,
        errors: MutableList<LayoutSchemaError>
    ): FilterLayout {
        value.rejectUnknown(
            setOf("titlePlacement", "titleAppearance", "titleVisibility", "titleTrack", "grid", "cellSizing"),
            "$path.filterLayout",
            errors
        )
        val gridJson = value.optJSONObject("grid")
        // A non-object grid is reported, and the code continues as if no grid were given.
        if (value.has("grid") && gridJson == null) errors += LayoutSchemaError("$path.filterLayout.grid", "object required")
        if (gridJson != null) gridJson.rejectUnknown(setOf("mode", "columns", "maxColumns"), "$path.filterLayout.grid", errors)
        // A JSON null titleTrack is accepted as absent; any other non-string or a blank string is
        // reported.
        if (value.has("titleTrack") && !value.isNull("titleTrack") &&
            (value.opt("titleTrack") !is String || value.optString("titleTrack").isBlank())
        ) {
            errors += LayoutSchemaError("$path.filterLayout.titleTrack", "non-blank scope id required")
        }
        // Missing keys fall back silently; present but invalid ones are reported and fall back too.
        fun positive(key: String, fallback: Int): Int {
            // Worked values: 3 returns 3; 2.5, 0, -1 or the string "3" (not a Number, so NaN) are
            // each reported and give the fallback.
            if (gridJson == null || !gridJson.has(key)) return fallback
            val number = gridJson.opt(key) as? Number
            val raw = number?.toDouble() ?: Double.NaN
            if (!raw.isFinite() || raw < 1.0 || raw > Int.MAX_VALUE || raw % 1.0 != 0.0) {
                errors += LayoutSchemaError("$path.filterLayout.grid.$key", "positive integer required")
                return fallback
            }
            return raw.toInt()
        }
        // Mode defaults to FIT when there is no grid or no mode key; mode names are
        // case-sensitive.
        val tracks = when (gridJson?.optString("mode", "FIT") ?: "FIT") {
            "FIT" -> {
                if (gridJson?.has("columns") == true) errors += LayoutSchemaError(path, "FIT uses maxColumns, not columns")
                // With no maxColumns the fallback is Int.MAX_VALUE, so FIT has no practical column
                // cap; coerceAtLeast keeps the track count at least 1.
                UiGridTracks.Fit(positive("maxColumns", Int.MAX_VALUE).also { if (it < 1) errors += LayoutSchemaError(path, "maxColumns must be positive") }.coerceAtLeast(1))
            }
            "FIXED" -> {
                // The fallback of 0 makes a missing columns key fail the check below; maxColumns
                // is also forbidden in FIXED mode.
                val count = positive("columns", 0)
                if (count < 1 || gridJson?.has("maxColumns") == true) errors += LayoutSchemaError(path, "FIXED requires positive columns only")
                // Coercing to 1 still yields a buildable track value after an error has been
                // recorded.
                UiGridTracks.Fixed(count.coerceAtLeast(1))
            }
            else -> {
                errors += LayoutSchemaError(path, "unknown grid mode")
                // An unknown mode is reported and replaced by a default-constructed Fit.
                UiGridTracks.Fit()
            }
        }
        // Absent keys give the fallback silently; present values must exactly match an enum name,
        // case included, or they are reported and fall back.
        fun <T : Enum<T>> choice(key: String, values: Array<T>, fallback: T): T {
            if (!value.has(key)) return fallback
            return values.firstOrNull { it.name == value.optString(key) } ?: run {
                errors += LayoutSchemaError("$path.filterLayout.$key", "unknown value")
                fallback
            }
        }
        // The defaults are BESIDE, PARAGRAPH, VISIBLE and STRETCH; a blank or missing titleTrack
        // becomes null.
        return FilterLayout(
            choice("titlePlacement", FilterTitlePlacement.values(), FilterTitlePlacement.BESIDE),
            choice("titleAppearance", UiTextAppearance.values(), UiTextAppearance.PARAGRAPH),
            tracks,
            choice("titleVisibility", UiVisibility.values(), UiVisibility.VISIBLE),
            value.optString("titleTrack", "").takeIf { it.isNotBlank() },
            choice("cellSizing", UiGridCellSizing.values(), UiGridCellSizing.STRETCH)
        )
    }

    private fun parseChildren(
        json: JSONObject,
        errors: MutableList<LayoutSchemaError>,
        path: String
    ): List<LayoutConfigNode> {
        // A missing or non-array children value yields no children and no error.
        val children = json.optJSONArray("children") ?: return emptyList()
        // Failed entries are dropped after mapping, but each error path uses the original array
        // index, so later siblings keep their document positions.
        return List(children.length()) { index ->
            val child = children.optJSONObject(index)
            if (child == null) {
                errors += LayoutSchemaError("$path.children[$index]", "node object is required")
                null
            } else parseNode(child, "$path.children[$index]", errors)
        }.filterNotNull()
    }

    private fun parseStyle(
        json: JSONObject?,
        path: String,
        errors: MutableList<LayoutSchemaError>
    ): LayoutStyleSpec {
        // An absent style gives the default LayoutStyleSpec without any error.
        if (json == null) return LayoutStyleSpec()
        json.rejectUnknown(
            setOf("minWidth", "preferredWidth", "maxWidth", "minHeight", "preferredHeight", "maxHeight", "grow", "gap"),
            path,
            errors
        )
        // Grow may be a number or a metric-reference string; a string is stored as growMetric, and
        // the numeric grow is then forced to 0.
        val metricGrow = json.opt("grow") is String
        val growMetric = if (metricGrow) parseMetric(json, errors, path, "grow") else null
        val grow = if (growMetric != null) 0f else json.optDouble("grow", 0.0).toFloat()
        // Example: grow -2 is reported here and stored as 0 by the coerceAtLeast below.
        if (!grow.isFinite() || grow < 0f) errors += LayoutSchemaError("$path.grow", "must be finite and non-negative")
        return LayoutStyleSpec(
            parseMetric(json, errors, path, "minWidth"),
            parseMetric(json, errors, path, "preferredWidth"),
            parseMetric(json, errors, path, "maxWidth"),
            parseMetric(json, errors, path, "minHeight"),
            parseMetric(json, errors, path, "preferredHeight"),
            parseMetric(json, errors, path, "maxHeight"),
            grow.takeIf(Float::isFinite)?.coerceAtLeast(0f) ?: 0f,
            parseMetric(json, errors, path, "gap"),
            growMetric
        )
    }

    /**
     * The slots every picker tree must contain; validateTree reports each one that is absent.
     */
    private val requiredSlots = setOf(
        PickerSlot.TOOLBAR, PickerSlot.RESULT_HEADER, PickerSlot.RESULT_LIST, PickerSlot.RAIL, PickerSlot.DETAIL_OVERLAY
    )

    /**
     * This getter rebuilds the union of every registry's references, plus "layout.gutter", each
     * time it is read.
     */
    private val metricReferences: Set<String>
        get() = LayoutMetricRegistry.treeReferences + "layout.gutter" + ProductionLayoutMetrics.metricReferences +
            ProductionLayoutMetrics.widthMetricReferences + PanelLayoutContract.catalogMetrics

    private fun parseMetric(
        json: JSONObject,
        errors: MutableList<LayoutSchemaError>,
        path: String,
        name: String
    ): LayoutMetricValue? {
        // Absent metrics are null with no error. Examples: 12 gives Literal(12f); "  layout.gutter
        // " is trimmed to Reference("layout.gutter"); -1 or an unknown string is reported and
        // gives null.
        if (!json.has(name)) return null
        val value = json.opt(name)
        return when (value) {
            is Number -> value.toFloat().takeIf { it.isFinite() && it >= 0f }?.let(LayoutMetricValue::Literal)
                ?: null.also { errors += LayoutSchemaError("$path.$name", "must be finite and non-negative") }
            is String -> value.trim().takeIf { it in metricReferences }?.let(LayoutMetricValue::Reference)
                ?: null.also { errors += LayoutSchemaError("$path.$name", "unknown metric reference '$value'") }
            else -> null.also { errors += LayoutSchemaError("$path.$name", "number or metric reference is required") }
        }
    }

    /**
     * Enforces the only picker tree shapes that are accepted: which slots must exist, where they
     * sit, and which style and presentation fields may be set. Errors are reported at the layout
     * path, or at a node path for node-level checks.
     */
    private fun validateTree(
        root: LayoutConfigNode,
        path: String,
        kind: PickerKind,
        errors: MutableList<LayoutSchemaError>
    ) {
        // The id set spans the whole tree of one picker, so a duplicate is reported at its second
        // occurrence.
        val ids = linkedSetOf<String>()
        val slots = mutableListOf<PickerSlot>()
        fun visit(node: LayoutConfigNode, nodePath: String, insideScroll: Boolean, depth: Int) {
            // The rail may keep its width bounds only. Every other node must carry the default
            // style, except that grow is allowed on the RESULT_LIST slot and on a column that
            // directly contains it.
            val expectedStyle = if (node is LayoutConfigNode.Slot && node.slot == PickerSlot.RAIL) {
                node.style.copy(grow = 0f, gap = null, minHeight = null, preferredHeight = null, maxHeight = null, growMetric = null)
            } else {
                LayoutStyleSpec(
                    grow = if (node is LayoutConfigNode.Column &&
                        node.children.any { it is LayoutConfigNode.Slot && it.slot == PickerSlot.RESULT_LIST } ||
                        node is LayoutConfigNode.Slot && node.slot == PickerSlot.RESULT_LIST
                    ) node.style.grow else 0f
                )
            }
            // Example: a row with minWidth 100 differs from the default and fails; a RESULT_LIST
            // slot with grow 0.5 passes the equality check but fails the 0-or-1 rule.
            if (node.style != expectedStyle || node is LayoutConfigNode.Column && node.style.grow !in setOf(0f, 1f) || node is LayoutConfigNode.Slot && node.style.grow !in setOf(0f, 1f)) {
                errors += LayoutSchemaError(nodePath, "picker size field is not consumed; only rail width bounds and result fill (1) are supported")
            }
            // Scroll nodes are always rejected in picker trees, yet the nested-scroll and
            // single-child checks below still run for them.
            if (node is LayoutConfigNode.Scroll) errors += LayoutSchemaError(nodePath, "picker scroll topology is not compiled; use supported slot composition")
            if (node is LayoutConfigNode.Slot) {
                if (node.filterLayout != null && node.slot != PickerSlot.WEAPON_PROPERTIES) {
                    errors += LayoutSchemaError(nodePath, "filterLayout only applies to weapon properties in pickers")
                }
                // Weapon properties need an explicit filterLayout and must leave columns and
                // heading unset.
                if (node.slot == PickerSlot.WEAPON_PROPERTIES &&
                    (node.columns != null || node.heading != null || node.filterLayout == null)
                ) {
                    errors += LayoutSchemaError(nodePath, "weapon properties require explicit filterLayout without columns or heading")
                }
                if (node.slot != PickerSlot.WEAPON_PROPERTIES &&
                    (node.shortTitles || node.propertyPresentation != PropertyPresentation.GROUPED)
                ) {
                    errors += LayoutSchemaError(nodePath, "property content fields only apply to weapon properties")
                }
            }
            // A rail gap fails both this check and the style comparison above, so it yields two
            // errors.
            if (node.style.gap != null || node.style.growMetric != null) {
                errors += LayoutSchemaError(nodePath, "gap and metric grow are panel-root fields")
            }
            if (!ids.add(node.id)) errors += LayoutSchemaError("$nodePath.id", "duplicate node id '${node.id}'")
            if (node is LayoutConfigNode.Slot) slots += node.slot
            // insideScroll is inherited by all descendants, so a scroll anywhere below another
            // scroll is caught.
            if (node is LayoutConfigNode.Scroll && insideScroll) errors += LayoutSchemaError(nodePath, "nested scroll containers are not allowed")
            if (node is LayoutConfigNode.Scroll && node.children.size != 1) {
                errors += LayoutSchemaError(nodePath, "scroll requires exactly one child")
            }
            if (node is LayoutConfigNode.Overlay) {
                // The root is depth 0, so an overlay is accepted only as the root's direct child.
                if (depth != 1) errors += LayoutSchemaError(nodePath, "overlay must be a direct root child")
                if (node.children.size != 1) errors += LayoutSchemaError(nodePath, "overlay requires exactly one child")
            }
            node.children.forEachIndexed { i, child ->
                visit(child, "$nodePath.children[$i]", insideScroll || node is LayoutConfigNode.Scroll, depth + 1)
            }
        }
        // Accepts slots, columns, and rows whose children are exactly DAMAGE_TYPE then RANGE
        // slots; any other container is reported, and recursion continues beneath it either way.
        fun checkFilterContainers(node: LayoutConfigNode) {
            if (node is LayoutConfigNode.Slot || node is LayoutConfigNode.Column ||
                (node is LayoutConfigNode.Row &&
                    node.children.map { (it as? LayoutConfigNode.Slot)?.slot } ==
                    listOf(PickerSlot.DAMAGE_TYPE, PickerSlot.RANGE))
            ) {
                // Vertical groups and the damage/range row are the only consumed containers.
            } else errors += LayoutSchemaError(path, "filter container is not consumed; only vertical groups and damage/range row are supported")
            node.children.forEach(::checkFilterContainers)
        }
        visit(root, "$path.root", false, 0)
        // Slot kinds are matched by name prefix, so any catalog, order or hullmod slot is rejected
        // in picker trees.
        if (slots.any { it.name.startsWith("CATALOG_") || it.name.startsWith("ORDER_") || it.name.startsWith("HULLMOD_") }) {
            errors += LayoutSchemaError(path, "panel-only slots are not valid in weapon/wing trees")
        }
        val duplicates = slots.groupingBy { it }.eachCount().filterValues { it > 1 }
        duplicates.keys.forEach { errors += LayoutSchemaError(path, "duplicate slot ${it.name}") }
        (requiredSlots - slots.toSet()).forEach { errors += LayoutSchemaError(path, "missing slot ${it.name}") }
        val toolbar = root.findSlot(PickerSlot.TOOLBAR)
        val expectedRows = if (kind == PickerKind.WEAPON) listOf(PickerSlot.SEARCH_ROW, PickerSlot.ACTION_ROW) else listOf(PickerSlot.SEARCH_ROW)
        // The toolbar's children must be exactly SEARCH_ROW then ACTION_ROW for weapons, or
        // SEARCH_ROW alone otherwise, each with a span. A missing toolbar maps to null and fails.
        if (toolbar?.children?.map { (it as? LayoutConfigNode.Slot)?.slot } != expectedRows ||
            toolbar.children.any { (it as? LayoutConfigNode.Slot)?.span == null }
        ) {
            errors += LayoutSchemaError(path, "TOOLBAR must declare ordered rows with spans")
        }
        // resultFlow is the node that directly contains the RESULT_LIST slot.
        val resultFlow = root.parentOf(PickerSlot.RESULT_LIST)
        val expectedFlow = if (PickerSlot.FIXED_FILTERS in slots) {
            listOf(PickerSlot.FIXED_FILTERS, PickerSlot.RESULT_HEADER, PickerSlot.RESULT_LIST)
        } else listOf(PickerSlot.RESULT_HEADER, PickerSlot.RESULT_LIST)
        // Only the expected slots are kept before comparing, so other slots may sit between them.
        // Example without FIXED_FILTERS: [RESULT_HEADER, X, RESULT_LIST] passes, while
        // [RESULT_LIST, RESULT_HEADER] fails.
        if (resultFlow !is LayoutConfigNode.Column ||
            resultFlow.children.mapNotNull { (it as? LayoutConfigNode.Slot)?.slot }
                .filter { it in expectedFlow } != expectedFlow
        ) {
            errors += LayoutSchemaError(path, "result flow must declare fixed filters, header and list in order")
        }
        val owner = root.parentOf(PickerSlot.TOOLBAR)
        // The toolbar's parent must be a column that is either the root or the results column, and
        // the toolbar must be its first child.
        if (owner !is LayoutConfigNode.Column || owner !in listOf(root, resultFlow) || owner.children.firstOrNull() != toolbar) {
            errors += LayoutSchemaError(path, "TOOLBAR must start the root or results column")
        }
        val ranks = toolbar?.children?.mapNotNull { (it as? LayoutConfigNode.Slot)?.span }.orEmpty()
        // Leading CHROME spans are dropped, so any later CHROME is out of order: [CHROME, RESULTS]
        // passes and [RESULTS, CHROME] fails. A toolbar inside the results column must use RESULTS
        // only.
        val suffix = ranks.dropWhile { it == ToolbarSpan.CHROME }
        if (ToolbarSpan.CHROME in suffix || owner == resultFlow && ranks.any { it != ToolbarSpan.RESULTS }) {
            errors += LayoutSchemaError(path, "toolbar row spans must progress from chrome to results")
        }
        val rail = root.findSlot(PickerSlot.RAIL)
        // The body is found by id, which relies on the unique-id rule above. It must be a direct
        // root child Row holding exactly the results column and the rail.
        val body = if (resultFlow == null) null else root.parentOfNode(resultFlow.id)
        if (body !is LayoutConfigNode.Row || rail == null || body.children.size != 2 || resultFlow !in body.children || rail !in body.children || root.parentOfNode(body.id) != root) {
            errors += LayoutSchemaError(path, "root body must pair results and rail in one row")
        }
        // Only the contents of the rail and fixed filters are checked, not those slots themselves.
        listOfNotNull(rail, root.findSlot(PickerSlot.FIXED_FILTERS)).flatMap { it.children }.forEach(::checkFilterContainers)
        val filterSlots = setOf(
            PickerSlot.AVAILABILITY, PickerSlot.WEAPON_TYPE, PickerSlot.WEAPON_PROPERTIES, PickerSlot.WING_TYPE,
            PickerSlot.DAMAGE_TYPE, PickerSlot.RANGE, PickerSlot.MANNING, PickerSlot.MOD_SOURCE
        )
        fun checkPresentation(node: LayoutConfigNode) {
            if (node is LayoutConfigNode.Slot && node.slot !in filterSlots &&
                (node.columns != null || node.heading != null || node.dividerBefore)
            ) {
                errors += LayoutSchemaError(path, "picker presentation is only consumed by filter groups")
            }
            // Range and mod-source columns may be absent or 1, and nothing else.
            if (node is LayoutConfigNode.Slot && node.slot in setOf(PickerSlot.RANGE, PickerSlot.MOD_SOURCE) && node.columns != null && node.columns != 1) {
                errors += LayoutSchemaError(path, "range/source columns must remain 1; this is not a button grid")
            }
            if (node is LayoutConfigNode.Row &&
                node.children.map { (it as? LayoutConfigNode.Slot)?.slot } == listOf(PickerSlot.DAMAGE_TYPE, PickerSlot.RANGE)
            ) {
                val damage = node.children.first() as LayoutConfigNode.Slot
                val range = node.children.last() as LayoutConfigNode.Slot
                // By operator precedence, damage columns fail only when set to something other
                // than 4; an explicit true heading on either slot also fails.
                if (damage.columns != null && damage.columns != 4 || damage.heading == true || range.heading == true) {
                    errors += LayoutSchemaError(path, "combined damage/range requires four icons and no section headings")
                }
            }
            node.children.forEach(::checkPresentation)
        }
        checkPresentation(root)
        val header = root.findSlot(PickerSlot.RESULT_HEADER)
        // Only a weapon-picker DAMAGE_TYPE leaf with columns 4 and heading explicitly false
        // qualifies; a wing header with any child therefore fails.
        val fourIconDamage = { value: LayoutConfigNode ->
            kind == PickerKind.WEAPON && value is LayoutConfigNode.Slot &&
                value.slot == PickerSlot.DAMAGE_TYPE && value.children.isEmpty() &&
                value.columns == 4 && value.heading == false
        }
        // A header with no children passes, and a missing header gives null, which also passes.
        if (header?.children?.any { !fourIconDamage(it) } == true) {
            errors += LayoutSchemaError(path, "result header only supports the weapon four-icon damage group without a heading")
        }
        // collectSlots includes each host itself, so every filter slot found anywhere beneath
        // these hosts counts as hosted.
        val hostedSlots = listOfNotNull(rail, root.findSlot(PickerSlot.FIXED_FILTERS), header)
            .flatMap { it.collectSlots() }.toSet()
        if (!hostedSlots.containsAll(slots.filter { it in filterSlots })) {
            errors += LayoutSchemaError(path, "filter slots must stay inside rail, fixed filters or a supported result header")
        }
        // inToolbar turns true for everything below the toolbar, so a span on the toolbar itself
        // or outside it is reported.
        fun checkSpan(node: LayoutConfigNode, inToolbar: Boolean) {
            if (node is LayoutConfigNode.Slot && node.span != null && !inToolbar) {
                errors += LayoutSchemaError(path, "span is only valid on toolbar rows")
            }
            node.children.forEach { checkSpan(it, inToolbar || node == toolbar) }
        }
        checkSpan(root, false)
        val requiredFiltersForKind = if (kind == PickerKind.WEAPON) {
            setOf(PickerSlot.AVAILABILITY, PickerSlot.WEAPON_TYPE, PickerSlot.WEAPON_PROPERTIES,
                PickerSlot.DAMAGE_TYPE, PickerSlot.RANGE, PickerSlot.MOD_SOURCE)
        } else {
            setOf(PickerSlot.AVAILABILITY, PickerSlot.WING_TYPE, PickerSlot.DAMAGE_TYPE,
                PickerSlot.RANGE, PickerSlot.MANNING, PickerSlot.MOD_SOURCE)
        }
        // Both kinds need availability, damage, range and mod-source filters; weapons also need
        // weapon type and properties, and wings need wing type and manning.
        requiredFiltersForKind.minus(slots.toSet()).forEach { errors += LayoutSchemaError(path, "missing filter slot ${it.name}") }
        // Only the first overlay's position is checked, and it must be the last root child.
        val overlayIndex = root.children.indexOfFirst { it is LayoutConfigNode.Overlay }
        if (overlayIndex >= 0 && overlayIndex != root.children.lastIndex) errors += LayoutSchemaError(path, "overlay must be the final root child")
        // DETAIL_OVERLAY must be found inside some direct root child that is an overlay.
        root.findSlot(PickerSlot.DETAIL_OVERLAY)?.let { _ ->
            if (root.children.none { it is LayoutConfigNode.Overlay && it.findSlot(PickerSlot.DETAIL_OVERLAY) != null }) {
                errors += LayoutSchemaError(path, "DETAIL_OVERLAY must be inside the root overlay")
            }
        }
    }

    /**
     * Pre-order search that returns the first matching slot, which may be the node itself.
     */
    private fun LayoutConfigNode.findSlot(target: PickerSlot): LayoutConfigNode.Slot? =
        if (this is LayoutConfigNode.Slot && slot == target) this
        else children.firstNotNullOfOrNull { it.findSlot(target) }

    /**
     * Pre-order list of every slot kind in the subtree, the node included, with duplicates kept.
     */
    private fun LayoutConfigNode.collectSlots(): List<PickerSlot> =
        listOfNotNull((this as? LayoutConfigNode.Slot)?.slot) + children.flatMap { it.collectSlots() }

    /**
     * Returns the first node, depth-first, that has the target slot as a direct child; when the
     * receiver itself is the target, it is never found.
     */
    private fun LayoutConfigNode.parentOf(target: PickerSlot): LayoutConfigNode? =
        if (children.any { it is LayoutConfigNode.Slot && it.slot == target }) this
        else children.firstNotNullOfOrNull { it.parentOf(target) }

    /**
     * Same search as parentOf but matches by node id, so it depends on ids being unique within the
     * tree.
     */
    private fun LayoutConfigNode.parentOfNode(target: String): LayoutConfigNode? =
        if (children.any { it.id == target }) this
        else children.firstNotNullOfOrNull { it.parentOfNode(target) }
}
