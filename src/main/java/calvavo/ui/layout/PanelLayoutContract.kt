/*
 * Checks a panel's layout tree against the fixed contract for that panel name and returns every
 * violation it finds. The slots map gives the exact set of slots each named panel must contain.
 * validate walks the tree once, depth-first, sharing id and slot sets across nodes and carrying a
 * flag for whether a scroll viewport encloses the current node. After the walk it compares the
 * slots found with the required set and applies root-shape rules that depend on the name, while
 * style metric references are limited to a per-name list.
 */
package calvavo.ui.layout

object PanelLayoutContract {
    /**
     * Keyed by panel name, each entry is the exact slot set that panel's tree must hold, each slot
     * once. A name missing here makes validate throw, because it reads entries with getValue.
     */
    val slots: Map<String, Set<PickerSlot>> = buildMap {
        put("hullmod", setOf(PickerSlot.HULLMOD_SIDEBAR, PickerSlot.HULLMOD_TABLE))
        put(
            "production",
            setOf(
                PickerSlot.ORDER_TITLE,
                PickerSlot.ORDER_SEARCH,
                PickerSlot.ORDER_FIXED_FILTERS,
                PickerSlot.ORDER_SOURCE,
            ),
        )
        // Together with the root check in validate, these two slots must be the only children of a
        // row.
        put("productionWidth", setOf(PickerSlot.ORDER_TABLE, PickerSlot.ORDER_SIDEBAR))
        put(
            "targetCatalog",
            setOf(
                PickerSlot.CATALOG_TITLE,
                PickerSlot.CATALOG_SEARCH,
                PickerSlot.CATALOG_FILTERS,
                PickerSlot.CATALOG_SOURCE,
                PickerSlot.CATALOG_ITEMS,
                PickerSlot.CATALOG_NOTICE,
                PickerSlot.CATALOG_CLOSE,
            ),
        )
        // Only these two slots may appear in this panel.
        put("targetOrderHost", setOf(PickerSlot.CATALOG_ORDER_LIST, PickerSlot.CATALOG_ORDER_BROWSER))
        put(
            "targetOrder",
            setOf(
                PickerSlot.CATALOG_ORDER_LIST,
                PickerSlot.CATALOG_ORDER_TOTAL,
                PickerSlot.CATALOG_ORDER_EDITOR,
                PickerSlot.CATALOG_ORDER_SUBMIT,
                PickerSlot.CATALOG_ORDER_BROWSER,
            ),
        )
        put(
            "targetShipFilters",
            setOf(
                PickerSlot.CATALOG_LEVEL,
                PickerSlot.CATALOG_SHIP_TYPE,
                PickerSlot.CATALOG_CREW,
                PickerSlot.CATALOG_PHASE,
            ),
        )
        // Any name ending in Filters also triggers the filter-group rules in validate, not only
        // this lookup.
        put("targetWingFilters", setOf(PickerSlot.WING_TYPE, PickerSlot.CATALOG_CREW))
        put(
            "targetMissileFilters",
            setOf(
                PickerSlot.CATALOG_LEVEL,
                PickerSlot.DAMAGE_TYPE,
                PickerSlot.RANGE,
                PickerSlot.CATALOG_FIRING,
                PickerSlot.CATALOG_PD,
                PickerSlot.CATALOG_AMMO,
                PickerSlot.CATALOG_AMMO_RECOVERY,
            ),
        )
        put(
            "targetWeaponFilters",
            setOf(
                PickerSlot.CATALOG_LEVEL,
                PickerSlot.DAMAGE_TYPE,
                PickerSlot.RANGE,
                PickerSlot.CATALOG_FIRING,
                PickerSlot.CATALOG_PD,
                PickerSlot.CATALOG_AMMO,
                PickerSlot.CATALOG_AMMO_RECOVERY,
            ),
        )
    }

    /**
     * Metric names a style may reference in any panel whose name starts with target.
     */
    val catalogMetrics = setOf(
        "layout.rowHeight",
        "layout.contentGap",
        "catalog.sidebarWidth",
        "catalog.sourceMinHeight",
        "catalog.closeWidth",
    )

    // Only slot, row and column nodes are allowed anywhere inside a filter tree.
    private fun containsUnsupportedFilterContainer(node: LayoutConfigNode): Boolean =
        node !is LayoutConfigNode.Slot && node !is LayoutConfigNode.Row && node !is LayoutConfigNode.Column ||
            node.children.any(::containsUnsupportedFilterContainer)

    /**
     * Collects every error instead of stopping at the first, and each error carries the caller's
     * path, so an empty list means the tree passed. Slot membership, id uniqueness and metric
     * names are checked per node during the walk. Whole-tree rules such as missing slots and root
     * shape run afterwards.
     */
    fun validate(name: String, root: LayoutConfigNode, path: String): List<LayoutSchemaError> {
        val out = mutableListOf<LayoutSchemaError>()
        val ids = mutableSetOf<String>()
        val found = mutableSetOf<PickerSlot>()
        // The scrolling argument is true when any ancestor is a Scroll node. The root is visited
        // with false.
        fun visit(node: LayoutConfigNode, scrolling: Boolean) {
            // Ids must be unique across the whole tree, not just among siblings.
            if (!ids.add(node.id)) out += LayoutSchemaError(path, "duplicate id ${node.id}")
            val s = node.style
            if (node is LayoutConfigNode.Slot) {
                // Filter-group slots take their sizes from measurement, so their style must equal
                // a default-constructed LayoutStyleSpec, with no bounds, gap or grow set.
                if (name.endsWith("Filters")) {
                    if (s != LayoutStyleSpec()) {
                        out += LayoutSchemaError(path, "filter group sizes come from responsive measurement")
                    }
                    // A filter slot passes only with filterLayout set and both columns and heading
                    // left null.
                    if (node.filterLayout == null || node.columns != null || node.heading != null) {
                        out += LayoutSchemaError(
                            path,
                            "filter groups require filterLayout, without legacy heading or columns",
                        )
                    }
                } else if (node.filterLayout != null) {
                    out += LayoutSchemaError(path, "filterLayout only applies to filter groups")
                }
                // In every panel, a slot must keep shortTitles false and use the GROUPED
                // presentation.
                if (node.shortTitles || node.propertyPresentation != PropertyPresentation.GROUPED) {
                    out += LayoutSchemaError(path, "picker content fields unavailable here")
                }
            }
            // The allowed metric names depend only on the panel name. Any name not matched
            // earlier, including production, falls back to the general production references.
            val allowed = when {
                name == "hullmod" -> setOf(
                    "layout.gutter",
                    "hullmod.sidebar.minWidth",
                    "hullmod.sidebar.preferredWidth",
                    "hullmod.sidebar.maxWidth",
                    "hullmod.table.minWidth",
                    "hullmod.table.preferredWidth",
                    "hullmod.table.maxWidth",
                    "hullmod.table.grow",
                )
                name == "productionWidth" -> ProductionLayoutMetrics.widthMetricReferences
                name.startsWith("target") -> catalogMetrics
                else -> ProductionLayoutMetrics.metricReferences
            }
            // Only Reference values are checked against the allowed names. Literal values pass
            // this step whatever they are.
            listOf(
                s.minWidth,
                s.preferredWidth,
                s.maxWidth,
                s.minHeight,
                s.preferredHeight,
                s.maxHeight,
                s.gap,
                s.growMetric,
            )
                .filterIsInstance<LayoutMetricValue.Reference>()
                .forEach {
                    if (it.name !in allowed) out += LayoutSchemaError(path, "metric ${it.name} is unavailable in $name")
                }
            // Only literal values take part: a missing or referenced min counts as 0 and a missing
            // or referenced max as infinity. For example, min 40 with preferred 30 is flagged, and
            // so is min 100 with max 50, but min 40 with a referenced max is not.
            fun range(
                min: LayoutMetricValue?,
                preferred: LayoutMetricValue?,
                max: LayoutMetricValue?,
            ) {
                val lo = (min as? LayoutMetricValue.Literal)?.value ?: 0f
                val hi = (max as? LayoutMetricValue.Literal)?.value ?: Float.POSITIVE_INFINITY
                val p = (preferred as? LayoutMetricValue.Literal)?.value
                if (lo > hi || p != null && (p < lo || p > hi)) {
                    out += LayoutSchemaError(path, "inconsistent size bounds")
                }
            }
            range(s.minWidth, s.preferredWidth, s.maxWidth)
            range(s.minHeight, s.preferredHeight, s.maxHeight)
            if (node is LayoutConfigNode.Slot) {
                // Because of short-circuiting, a slot outside the panel's set is never added to
                // found. So found only ever holds allowed slots, and the final equality check
                // reports only missing ones.
                if (node.slot !in slots.getValue(name) || !found.add(node.slot)) {
                    out += LayoutSchemaError(path, "invalid/duplicate slot ${node.slot}")
                }
                if (
                    node.children.isNotEmpty() ||
                    node.heading != null && !name.endsWith("Filters") ||
                    node.span != null
                ) {
                    out += LayoutSchemaError(path, "panel slots must be leaves")
                }
                // Outside filter panels, only the fixed-filters slot may declare columns. In
                // filter panels, columns are rejected by the filterLayout check above.
                if (node.columns != null && node.slot != PickerSlot.ORDER_FIXED_FILTERS && !name.endsWith("Filters")) {
                    out += LayoutSchemaError(path, "columns only apply to fixed filters")
                }
                if (node.slot == PickerSlot.ORDER_FIXED_FILTERS && node.columns == null) {
                    out += LayoutSchemaError(path, "fixed filters require columns")
                }
                if (s.gap != null) out += LayoutSchemaError(path, "gap belongs to containers")
                // Because the flag propagates to all descendants, any enclosing Scroll satisfies
                // this check. The scroll rule below then forces these slots to be its direct
                // single child.
                if (
                    node.slot in setOf(
                        PickerSlot.ORDER_SOURCE,
                        PickerSlot.CATALOG_SOURCE,
                        PickerSlot.CATALOG_FILTERS,
                    ) && !scrolling
                ) {
                    out += LayoutSchemaError(path, "source/filter requires scroll viewport")
                }
            } else if (
                node !is LayoutConfigNode.Row &&
                node !is LayoutConfigNode.Column &&
                node !is LayoutConfigNode.Scroll
            ) {
                out += LayoutSchemaError(path, "panel supports row, column, scroll and slot only")
            }
            if (node is LayoutConfigNode.Scroll) {
                // A scroll may not sit inside another scroll and must wrap exactly one Slot from
                // this set. CATALOG_ITEMS may be scrolled but is not required to be.
                if (scrolling || node.children.size != 1 ||
                    (node.children.singleOrNull() as? LayoutConfigNode.Slot)?.slot !in
                    setOf(
                        PickerSlot.ORDER_SOURCE,
                        PickerSlot.CATALOG_SOURCE,
                        PickerSlot.CATALOG_FILTERS,
                        PickerSlot.CATALOG_ITEMS,
                    )
                ) out += LayoutSchemaError(path, "scroll must own exactly the source slot")
            }
            // Once a Scroll is entered, every descendant is visited with scrolling true.
            node.children.forEach { visit(it, scrolling || node is LayoutConfigNode.Scroll) }
        }
        visit(root, false)
        // Compares the whole set, so any required slot never seen during the walk yields this
        // error.
        if (found != slots.getValue(name)) out += LayoutSchemaError(path, "missing panel slots")
        // With two-slot contracts for these names, this forces the root to be a row holding
        // exactly those two slots side by side.
        if (
            name in setOf("hullmod", "productionWidth") &&
            (root !is LayoutConfigNode.Row || root.children.size != 2 || root.children.any { it !is LayoutConfigNode.Slot })
        ) out += LayoutSchemaError(path, "$name root requires two sibling slots")
        if (name == "production" && root !is LayoutConfigNode.Column) out += LayoutSchemaError(path, "production root requires column")
        // Every node in a filter tree, root included, must be a slot, row or column. A Scroll
        // anywhere is rejected here even though the walk itself allows it.
        if (
            name.endsWith("Filters") &&
            (root !is LayoutConfigNode.Column || containsUnsupportedFilterContainer(root))
        ) out += LayoutSchemaError(path, "catalog filters require a column with row/column group containers")
        // The node commonAncestor returns for the filter and source slots must be a Column other
        // than the root. It must also not hold CATALOG_ITEMS, which keeps items outside that
        // shared column.
        if (name == "targetCatalog") {
            val rail = LayoutConfigNodes.commonAncestor(
                root,
                setOf(PickerSlot.CATALOG_FILTERS, PickerSlot.CATALOG_SOURCE),
            )
            if (
                root !is LayoutConfigNode.Column || rail !is LayoutConfigNode.Column || rail === root ||
                LayoutConfigNodes.slot(rail, PickerSlot.CATALOG_ITEMS) != null
            ) {
                out += LayoutSchemaError(path, "catalog requires a separate common filter/source column")
            }
        }
        return out
    }
}
