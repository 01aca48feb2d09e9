/*
 * Lays out the catalog filter region by building a column from the "targetCatalog" panel's title,
 * search and the sidebar that holds both filters and source, then compiling it twice into a
 * BrowserPlan of rectangles. The first compile uses minimal slot heights to find the sidebar's
 * size. From that size the source height is fixed, and the filters get what remains. The filter
 * form is described at the sidebar width, and once more at a narrower width if it is too tall. The
 * second compile uses the final heights, and its source rectangle must then be accepted by
 * SourceBrowserLayout.measure.
 */
package calvavo.ui.layout

import calvavo.geometry.LayoutRect

object FilterRegionLayout {
    fun measure(
        width: Float,
        height: Float,
        metrics: ResponsiveMetrics,
        groups: List<CatalogLayout.FilterGroup>,
        sourceTabs: Boolean = true,
        measureHeading: ((String) -> Float)? = null,
        measureText: (String) -> Float,
    ): CatalogLayout.BrowserPlan {
        // Non-finite or non-positive sizes fail here, before any schema lookup.
        require(width.isFinite() && height.isFinite() && width > 0f && height > 0f)
        val catalog = requireNotNull(LayoutSchemaRegistry.panel("targetCatalog"))
        // The sidebar is the node that encloses both the filter and source slots, and it must be a
        // Column or the requirement below throws.
        val sidebar = requireNotNull(
            LayoutConfigNodes.commonAncestor(
                catalog,
                setOf(PickerSlot.CATALOG_FILTERS, PickerSlot.CATALOG_SOURCE),
            ),
        )
        require(sidebar is LayoutConfigNode.Column) {
            "filter_region_structure_unsupported"
        }
        // Clearing the fixed width, height and minWidth and setting grow to 1 lets the sidebar
        // fill whatever the title and search leave in the new column.
        val sidebarColumn = sidebar.copy(
            style = sidebar.style.copy(preferredWidth = null, preferredHeight = null, minWidth = null, grow = 1f),
        )
        val filterRegion = LayoutConfigNode.Column(
            id = "filterRegion",
            style = catalog.style,
            children = listOf(
                requireNotNull(LayoutConfigNodes.slot(catalog, PickerSlot.CATALOG_TITLE)),
                requireNotNull(LayoutConfigNodes.slot(catalog, PickerSlot.CATALOG_SEARCH)),
                sidebarColumn,
            ),
        )
        val bounds = LayoutRect(0f, 0f, width, height)
        // The gap is capped by the scaled maximum; with buttonGap 12, a maximum of 6 and scale
        // 1.5, the gap becomes 9.
        val gap = metrics.buttonGap.coerceAtMost(
            LayoutDefinitions.productionFixedButtonGapMax * metrics.scale,
        )
        val sourceMinimum = SourceBrowserLayout.minimumPickerHeight(
            rowHeight = LayoutDefinitions.sourceTreeRowHeight,
            gap = gap,
            bottomPadding = 0f,
            tabs = sourceTabs,
        )
        // First pass with minimal slot heights to find the sidebar area.
        val initial = compile(
            filterRegion,
            bounds,
            metrics,
            metrics.rowHeight,
            sourceMinimum,
        )
        val sidebarRegion = initial.projected.nodes.getValue(sidebarColumn.id)
        // The source height is a ratio share of the sidebar plus three rows and three gaps, and
        // never less than the minimum.
        val sourceHeight = maxOf(
            sourceMinimum,
            sidebarRegion.height * LayoutDefinitions.targetTestCatalogSourceRatio +
                LayoutDefinitions.sourceTreeRowHeight * 3f +
                gap * 3f,
        )
        val filters = initial.projected.get(PickerSlot.CATALOG_FILTERS)
        val source = initial.projected.get(PickerSlot.CATALOG_SOURCE)
        // This is the spacing the first compile put between filters and source, so it is taken out
        // of the filter budget too.
        val railGap = source.y - (filters.y + filters.height)
        val filterBudget = sidebarRegion.height - sourceHeight - railGap
        // Layout fails when source and spacing leave less than one row for the filters.
        require(filterBudget >= metrics.rowHeight) {
            "filter_region_height_budget_unavailable"
        }
        var routeContentWidth = sidebarRegion.width
        var describeCalls = 0
        // Every describe is counted for FilterWork, so the count here is always one or two.
        fun currentForm(): CatalogFilterView.Form {
            describeCalls++
            return CatalogFilterView.describe(
                routeContentWidth,
                metrics,
                groups,
                null,
                measureHeading ?: measureText,
                measureText,
            )
        }
        var form = currentForm()
        // Retry with the narrower sidebar content width when the filters don't fit.
        if (form.height > filterBudget) {
            // There is only one retry; if the narrower form is still too tall, its height is
            // clamped below.
            routeContentWidth = SidebarLayout.contentWidth(routeContentWidth)
            form = currentForm()
        }
        val finalGap = gap
        val finalSourceHeight = sourceHeight
        // With rowHeight 40 and budget 300, a form height of 25 gives 40, 120 gives 120 and 400
        // gives 300; naturalFilterHeight keeps the unclamped height.
        val finalFilterHeight = minOf(
            maxOf(metrics.rowHeight, form.height),
            filterBudget,
        )
        val result = compile(
            root = filterRegion,
            bounds = bounds,
            metrics = metrics,
            filterHeight = finalFilterHeight,
            sourceHeight = finalSourceHeight,
        )
        val finalFilters = result.projected.get(PickerSlot.CATALOG_FILTERS)
        val finalSource = result.projected.get(PickerSlot.CATALOG_SOURCE)
        // This check passes the row height as minimumTreeHeight, while the minimum above used a bottom padding of 0.
        require(
            SourceBrowserLayout.measure(
                bounds = finalSource,
                rowHeight = LayoutDefinitions.sourceTreeRowHeight,
                gap = finalGap,
                minimumTreeHeight = LayoutDefinitions.sourceTreeRowHeight,
                tabs = sourceTabs,
            ) != null,
        )
        return CatalogLayout.BrowserPlan(
            frame = bounds,
            cells = mapOf(
                "title" to result.projected.get(PickerSlot.CATALOG_TITLE),
                "search" to result.projected.get(PickerSlot.CATALOG_SEARCH),
            ),
            source = finalSource,
            items = LayoutRect(0f, 0f, 0f, 0f),
            sections = CatalogFilterView.measure(form),
            filters = finalFilters,
            filterContentHeight = form.height,
            divider = LayoutRect(
                finalFilters.x,
                ((finalFilters.y + finalFilters.height) + finalSource.y) / 2f - 0.5f,
                finalFilters.width,
                1f,
            ),
            sidebar = result.projected.nodes.getValue(sidebarColumn.id),
            filterContentWidth = routeContentWidth,
            sourceRowHeight = LayoutDefinitions.sourceTreeRowHeight,
            sourceGap = finalGap,
            filterWork = CatalogLayout.FilterWork(
                descriptions = describeCalls,
                compilations = if (form.sections.isEmpty()) 0 else 1,
            ),
            geometry = result.geometry,
        )
    }

    /**
     * Each slot gets only a minimum height: one heading for the title, one row for search, and the
     * given heights for filters and source, with the source height also exposed as a derived
     * number.
     */
    private fun compile(
        root: LayoutConfigNode.Column,
        bounds: LayoutRect,
        metrics: ResponsiveMetrics,
        filterHeight: Float,
        sourceHeight: Float,
    ): ConfiguredPanelLayout.CompiledPage = ConfiguredPanelLayout.compilePage(
        root = root,
        bounds = bounds,
        bindings = mapOf(
            PickerSlot.CATALOG_TITLE to PanelSlotSize(
                height = LayoutDefinitions.sectionHeadingHeight,
            ),
            PickerSlot.CATALOG_SEARCH to PanelSlotSize(
                height = metrics.rowHeight,
            ),
            PickerSlot.CATALOG_FILTERS to PanelSlotSize(
                height = filterHeight,
            ),
            PickerSlot.CATALOG_SOURCE to PanelSlotSize(
                height = sourceHeight,
            ),
        ),
        metrics = mapOf(
            "layout.contentGap" to metrics.contentGap,
            "catalog.sourceMinHeight" to sourceHeight,
        ),
    )
}
