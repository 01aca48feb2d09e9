/*
 * Computes the geometry of a catalog browser page, where a sidebar stacks filters above a source
 * picker next to an items column, and offers helpers for item grids, item rows, column counts,
 * sidebar placement and scroll offsets. browser compiles the configured panel tree twice. The
 * first pass uses a placeholder filter height and the minimum source height, and is only read for
 * slot rectangles. After the filters are described, possibly a second time at a narrower width,
 * the second pass runs with the final filter and source heights. Each budget or structural check
 * fails through require or checkNotNull with a short message code. The grid, column and offset
 * helpers are independent and share only LayoutDefinitions constants.
 */
package calvavo.ui.layout

import kotlin.math.abs
import kotlin.math.max

import calvavo.api.dialogs.CatalogSidebar
import calvavo.api.search.FilterLayout
import calvavo.api.ui.UiNodeBounds
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription
import calvavo.api.ui.UiVisibility
import calvavo.geometry.LayoutRect
import calvavo.internal.cataloglib.core.VisibleWindow
import calvavo.localization.I18n

object CatalogLayout {
    /**
     * Result of browser: cells are keyed "title", "search", "notice" and "close", and filterWork
     * records how many times the filters were described and measured.
     */
    data class BrowserPlan(
        val frame: LayoutRect,
        val cells: Map<String, LayoutRect>,
        val source: LayoutRect,
        val items: LayoutRect,
        val sections: List<FilterSection>,
        val filters: LayoutRect,
        val filterContentHeight: Float,
        val divider: LayoutRect,
        val sidebar: LayoutRect,
        val filterContentWidth: Float,
        val sourceRowHeight: Float,
        val sourceGap: Float,
        val filterWork: FilterWork,
        val geometry: UiGeometryCompilation? = null,
        val pageBounds: LayoutRect? = null,
    ) {
        /**
         * Throws unless exactly one section carries the id, so several sections left with the
         * default empty id also make a lookup of "" throw.
         */
        fun section(id: String): FilterSection = sections.single { it.id == id }
    }

    data class FilterWork(
        val descriptions: Int,
        val compilations: Int,
    )

    data class FilterSection(val bounds: LayoutRect, val title: LayoutRect?, val buttons: List<LayoutRect>, val sectionHeading: Boolean = false, val id: String = "", val visibility: UiVisibility = UiVisibility.VISIBLE)

    /**
     * The id defaults to the slot's name, or to an empty string when no slot is given.
     */
    data class FilterGroup(
        val labels: List<String>,
        val title: String? = null,
        val range: Boolean = false,
        val slot: PickerSlot? = null,
        val layout: FilterLayout? = null,
        val id: String = slot?.name.orEmpty(),
        val visibility: UiVisibility = UiVisibility.VISIBLE,
    )

    fun browser(
        width: Float,
        height: Float,
        metrics: ResponsiveMetrics,
        groups: List<FilterGroup>,
        measureHeading: ((String) -> Float)? = null,
        filterPanel: String? = null,
        closeText: String = I18n.text("targetTest.catalog.back"),
        sidebarSide: CatalogSidebar = CatalogSidebar.CONFIGURED,
        itemMinimumWidth: Float = LayoutDefinitions.targetTestCatalogItemMinimumWidth,
        measureText: (String) -> Float,
    ): BrowserPlan {
        /**
         * The button gap is the responsive gap, capped at the fixed maximum scaled by
         * metrics.scale.
         */
        val gap = minOf(
            metrics.buttonGap,
            LayoutDefinitions.productionFixedButtonGapMax * metrics.scale,
        )
        /**
         * Widest label of any non-collapsed group plus the label reserve; 0 when there are no
         * groups or labels, so the source minimum then falls back to two row heights.
         */
        val resolvedMinimum = groups
            .filter { it.visibility != UiVisibility.COLLAPSED }
            .maxOfOrNull { group ->
                group.labels.maxOfOrNull {
                    measureText(it) + LayoutDefinitions.buttonLabelReservedWidth
                } ?: 0f
            } ?: 0f
        /**
         * Loads the catalog panel tree and moves its filter/source rail to the requested side;
         * throws when the "targetCatalog" panel is not registered.
         */
        val base = withSidebar(
            requireNotNull(LayoutSchemaRegistry.panel("targetCatalog")) { "catalog_structure_unavailable" },
            sidebarSide,
        )
        /**
         * The larger of padding and safe bottom inset is used as the margin on all four sides.
         */
        val margin = maxOf(metrics.padding, metrics.safeBottom)
        val frame = LayoutRect(margin, margin, width - margin * 2f, height - margin * 2f)
        /**
         * Content is positioned relative to the frame, inset by contentPadding, not in page
         * coordinates.
         */
        val content = LayoutRect(
            metrics.contentPadding,
            metrics.contentPadding,
            frame.width - metrics.contentPadding * 2f,
            frame.height - metrics.contentPadding * 2f,
        )
        /**
         * A width, not a height: the sidebar must hold two row heights or the widest filter label,
         * whichever is larger, plus the scrollbar gutter and scroll inset.
         */
        val sourceMinimum = maxOf(metrics.rowHeight * 2f, resolvedMinimum) +
            LayoutDefinitions.sidebarScrollbarGutter +
            LayoutDefinitions.sidebarScrollContentInset
        val itemMinimum = maxOf(
            LayoutDefinitions.targetTestCatalogItemMinimumWidth,
            itemMinimumWidth,
        )
        require(content.width >= sourceMinimum + itemMinimum + metrics.contentGap) {
            "catalog_width_budget_unavailable"
        }
        /**
         * Prefers the standard column width but never goes below sourceMinimum, and is capped so
         * the items keep their minimum. Example: content 800, itemMinimum 400, contentGap 16 caps
         * at 384, so a standard width of 260 is kept as is.
         */
        val sourceWidth = minOf(
            maxOf(sourceMinimum, LayoutDefinitions.targetTestCatalogColumnWidth),
            content.width - itemMinimum - metrics.contentGap,
        )
        val closeWidth = FilterGroupLayout.minimumWidth(
            labels = listOf(closeText), rowHeight = metrics.rowHeight, measureText = measureText,
        )
        val canonicalSourceRowHeight = LayoutDefinitions.sourceTreeRowHeight
        /**
         * Smallest source picker height for canonical rows and the button gap, with zero for the
         * last argument.
         */
        val sourceMinimumHeight = SourceBrowserLayout.minimumPickerHeight(
            canonicalSourceRowHeight, gap, 0f,
        )
        /**
         * First pass: the filter slot is only one row tall and the source gets its minimum height,
         * so only slot positions and the items height are read from it.
         */
        val initial = compile(
            base, content, metrics, sourceMinimum, itemMinimum, sourceWidth,
            closeWidth, metrics.rowHeight, sourceMinimumHeight,
        ).projected
        val catalogItems = initial.get(PickerSlot.CATALOG_ITEMS)
        val slottedPanel = filterPanel?.let {
            requireNotNull(LayoutSchemaRegistry.panel(it)) { "catalog_filter_structure_unavailable" }
        }
        if (slottedPanel != null) {
            val configuredSlots = leaves(slottedPanel).map { it.slot }
            val suppliedSlots = groups.mapNotNull { it.slot }
            // Every group must carry a distinct slot, and the slots must match the panel's leaf
            // slots exactly; a group without a slot also fails, since mapNotNull drops it while
            // groups.size still counts it.
            require(suppliedSlots.distinct().size == groups.size && configuredSlots.toSet() == suppliedSlots.toSet()) {
                "catalog_filter_slot_mismatch:panel=$filterPanel configured=$configuredSlots supplied=${groups.map { it.slot }}"
            }
        }
        val filterBase = slottedPanel
        /**
         * Row height capped at the source tree row height; used only as the floor for the filter
         * height.
         */
        val controlMetrics = metrics.copy(
            rowHeight = minOf(metrics.rowHeight, LayoutDefinitions.sourceTreeRowHeight),
        )
        var filterDescriptions = 0
        var filterCompilations = 0
        var filterContentWidth = initial.get(PickerSlot.CATALOG_FILTERS).width
        /**
         * Each call bumps filterDescriptions and describes the filters at the current
         * filterContentWidth, using measureText for headings when no heading measure is given.
         */
        fun describeFilters(): CatalogFilterView.Form {
            filterDescriptions += 1
            return CatalogFilterView.describe(filterContentWidth, metrics, groups, filterBase, measureHeading ?: measureText, measureText)
        }
        var resolvedFilters = describeFilters()
        /**
         * Three canonical source rows and three gaps that the source area needs besides its
         * proportional share.
         */
        val sourceChrome = canonicalSourceRowHeight * 3f + gap * 3f
        /**
         * Source height is the items height times the source ratio plus chrome, but never below
         * the picker minimum.
         */
        val reservedSourceHeight = maxOf(
            sourceMinimumHeight,
            catalogItems.height * LayoutDefinitions.targetTestCatalogSourceRatio + sourceChrome,
        )
        val sourceY = initial.get(PickerSlot.CATALOG_SOURCE).y
        val filtersY = initial.get(PickerSlot.CATALOG_FILTERS).y
        val filtersHeight = initial.get(PickerSlot.CATALOG_FILTERS).height
        /**
         * Vertical distance between the bottom of the filters and the top of the source in the
         * first pass.
         */
        val filterSourceGap = sourceY - (filtersY + filtersHeight)
        /**
         * Height left for filters once the source and that gap are taken from the items column.
         * Example: items 600, source 250, gap 10 gives 340.
         */
        val filterReserve = catalogItems.height - reservedSourceHeight - filterSourceGap
        // Filters that overflow their share are described again at the sidebar's content width.
        if (resolvedFilters.height > filterReserve + 0.5f) {
            // Happens at most once, and only when the overflow exceeds the half-unit tolerance;
            // the narrower width is then kept for the plan.
            filterContentWidth = SidebarLayout.contentWidth(filterContentWidth)
            resolvedFilters = describeFilters()
        }
        /**
         * Clamped between one control row and the reserve. Example: a description of 420 with a
         * reserve of 340 gives 340, and one of 20 with a row of 32 gives 32.
         */
        val filterHeight = minOf(
            maxOf(resolvedFilters.height, controlMetrics.rowHeight),
            filterReserve,
        )
        /**
         * Fails when the reserve is smaller than a single control row, since the clamp above would
         * then have gone below that row.
         */
        require(filterHeight >= controlMetrics.rowHeight) {
            "catalog_filter_budget_unavailable"
        }
        /**
         * Second pass with the settled filter and source heights; its geometry is returned in the
         * plan.
         */
        val finalPage = compile(
            base, content, metrics, sourceMinimum, itemMinimum, sourceWidth,
            closeWidth, filterHeight, reservedSourceHeight,
        )
        val slots = finalPage.projected
        val filterRect = slots.get(PickerSlot.CATALOG_FILTERS)
        val source = slots.get(PickerSlot.CATALOG_SOURCE)
        val filterGeometry = track(finalPage, base, PickerSlot.CATALOG_FILTERS)
        val sourceGeometry = track(finalPage, base, PickerSlot.CATALOG_SOURCE)
        val itemsGeometry = track(finalPage, base, PickerSlot.CATALOG_ITEMS)
        /**
         * The filters must end at or above the source top, and the source and items bottoms must
         * match within 0.01 in root coordinates.
         */
        require(
            filterGeometry.y + filterGeometry.height <= sourceGeometry.y &&
                abs(sourceGeometry.y + sourceGeometry.height - (itemsGeometry.y + itemsGeometry.height)) < 0.01f,
        ) {
            "catalog_shared_bottom_unavailable:filters=$filterRect source=$source items=${slots.get(PickerSlot.CATALOG_ITEMS)}"
        }
        /**
         * The final source rectangle must still fit the picker at canonical row height.
         */
        require(
            SourceBrowserLayout.measure(
                source, canonicalSourceRowHeight, gap,
                LayoutDefinitions.sourceTreeRowHeight, true,
            ) != null,
        ) { "catalog_source_budget_unavailable" }
        /**
         * The rail node that contains both filters and source; its projected rect becomes the
         * plan's sidebar, and getValue throws if it was not projected.
         */
        val explicitFilters = LayoutConfigNodes.commonAncestor(
            base,
            setOf(PickerSlot.CATALOG_FILTERS, PickerSlot.CATALOG_SOURCE),
        )!!
        val sidebar = slots.nodes.getValue(explicitFilters.id)
        /**
         * Sections are measured only when the description has any, so filterCompilations ends as 0
         * or 1.
         */
        val sections = if (resolvedFilters.sections.isEmpty()) {
            emptyList()
        } else {
            filterCompilations += 1
            CatalogFilterView.measure(resolvedFilters)
        }
        /**
         * The divider is a one-unit-tall line centred in the gap between the filter bottom and the
         * source top, and pageBounds is a copy of the content rect.
         */
        return BrowserPlan(
            frame, mapOf(
                "title" to slots.get(PickerSlot.CATALOG_TITLE),
                "search" to slots.get(PickerSlot.CATALOG_SEARCH),
                "notice" to slots.get(PickerSlot.CATALOG_NOTICE),
                "close" to slots.get(PickerSlot.CATALOG_CLOSE),
            ), source, slots.get(PickerSlot.CATALOG_ITEMS),
            sections, filterRect, resolvedFilters.height,
            LayoutRect(
                filterRect.x, (filterRect.y + filterRect.height + source.y) / 2f - 0.5f,
                filterRect.width, 1f,
            ),
            sidebar,
            filterContentWidth, canonicalSourceRowHeight,
            gap, FilterWork(filterDescriptions, filterCompilations),
            finalPage.geometry,
            content.copy(),
        )
    }

    /**
     * Collects slot leaves depth-first, in child order.
     */
    private fun leaves(node: LayoutConfigNode): List<LayoutConfigNode.Slot> =
        when (node) {
            is LayoutConfigNode.Slot -> listOf(node)
            else -> node.children.flatMap(::leaves)
        }

    /**
     * Gives each catalog slot its size constraints and passes named values to the panel compiler;
     * only filterHeight and reservedSourceHeight differ between the two passes.
     */
    private fun compile(
        base: LayoutConfigNode,
        content: LayoutRect,
        metrics: ResponsiveMetrics,
        sourceMinimum: Float,
        itemMinimum: Float,
        sourceWidth: Float,
        closeWidth: Float,
        filterHeight: Float,
        reservedSourceHeight: Float,
    ): ConfiguredPanelLayout.CompiledPage =
        ConfiguredPanelLayout.compilePage(
            base, content, bindings = mapOf(
                PickerSlot.CATALOG_TITLE to PanelSlotSize(
                    height = LayoutDefinitions.sectionHeadingHeight,
                ),
                PickerSlot.CATALOG_SEARCH to PanelSlotSize(height = metrics.rowHeight),
                PickerSlot.CATALOG_FILTERS to
                    PanelSlotSize(minWidth = sourceMinimum, height = filterHeight),
                PickerSlot.CATALOG_SOURCE to PanelSlotSize(
                    minWidth = sourceMinimum,
                    height = reservedSourceHeight,
                ),
                PickerSlot.CATALOG_ITEMS to PanelSlotSize(minWidth = itemMinimum),
                PickerSlot.CATALOG_NOTICE to PanelSlotSize(
                    height = LayoutDefinitions.sectionHeadingHeight,
                ),
                PickerSlot.CATALOG_CLOSE to PanelSlotSize(height = metrics.rowHeight),
            ), metrics = mapOf(
                "layout.rowHeight" to metrics.rowHeight,
                "layout.contentGap" to metrics.contentGap,
                "catalog.sidebarWidth" to sourceWidth,
                "catalog.sourceMinHeight" to reservedSourceHeight,
                "catalog.closeWidth" to closeWidth,
            ),
        )

    /**
     * Root-relative bounds of the node holding the slot; throws when the slot or its bounds are
     * missing.
     */
    private fun track(
        final: ConfiguredPanelLayout.CompiledPage,
        base: LayoutConfigNode,
        slot: PickerSlot,
    ): UiNodeBounds =
        checkNotNull(
            final.geometry.plan.boundsInRoot(
                checkNotNull(LayoutConfigNodes.slot(base, slot)).id,
            ),
        )

    /**
     * By default the column count follows the width and the card height follows the row height.
     */
    fun grid(
        width: Float,
        rowHeight: Float,
        gap: Float,
        count: Int,
        columnCount: Int = columns(width),
        cardHeight: Float = itemHeight(rowHeight),
    ): UniformGrid = UniformGrid(width, count, columnCount, cardHeight, gap)

    /**
     * Measures one template row once, then derives every cell by stepping from the first cell, so
     * cells are uniform and computed without another layout.
     */
    class UniformGrid(
        width: Float,
        private val count: Int,
        private val columns: Int,
        private val height: Float,
        private val gap: Float,
    ) {
        private val first: LayoutRect
        private val columnStep: Float
        private val rowStep: Float
        val rect: LayoutRect

        init {
            require(count >= 0 && columns > 0 && height > 0f && gap >= 0f)
            val template = UiGridGeometry.create(
                "catalog-row", minOf(columns, 2), columns, if (count == 0) 0f else height, gap,
            )
            template.node.measure(width)
            template.node.arrange(0f, 0f, width)
            val cells = template.cells()
            first = cells.first()
            // Column step is the distance between the first two cells; it is 0 for a single
            // column.
            columnStep = if (columns == 1) 0f else cells[1].x - first.x
            rowStep = first.height + gap
            // Height is rows times row step minus the trailing gap. Example: count 7, 3 columns,
            // height 100, gap 10 gives 3 rows and 3 × 110 − 10 = 320.
            rect = LayoutRect(
                0f,
                0f,
                width,
                if (count == 0) {
                    0f
                } else {
                    ((count + columns - 1) / columns) * rowStep - gap
                },
            )
        }

        fun cell(index: Int): LayoutRect {
            require(index in 0..<count)
            // Row-major placement. Example: index 4 with 3 columns lands in column 1, row 1.
            return first.copy(
                x = first.x + index % columns * columnStep,
                y = first.y + index / columns * rowStep,
            )
        }
    }

    /**
     * At least three row heights, or the catalog item height if that is larger.
     */
    fun itemHeight(rowHeight: Float): Float =
        max(LayoutDefinitions.targetTestCatalogItemHeight, rowHeight * 3f)

    /**
     * Lays out an icon of fixed width and a label that takes the rest of the width, both full cell
     * height, separated by the gap.
     */
    fun itemLayout(cell: LayoutRect, iconSize: Float, gap: Float): List<LayoutRect> {
        require(cell.x.isFinite() && cell.y.isFinite()) { "catalog_item_origin_invalid" }
        val node = UiNodes.row(
            key = "catalog-item",
            style = UiNodeStyle(gap = gap),
            children = listOf(
                UiNodes.spacer(
                    key = "icon",
                    style = UiNodeStyle(
                        minWidth = iconSize,
                        maxWidth = iconSize,
                        minHeight = cell.height,
                    ),
                ),
                UiNodes.spacer(
                    key = "label",
                    style = UiNodeStyle(minHeight = cell.height, grow = 1f),
                ),
            ),
        )
        val geometry = UiGeometryCompilation.measureBounds(
            UiTreeDescription(revision = 0L, root = node),
            cell.width,
            cell.height,
        )
        // Converts the bounds from item coordinates to the cell's coordinates; the result is
        // always icon first, then label.
        return listOf("icon", "label").map { tag ->
            checkNotNull(geometry.boundsInRoot(tag)).let {
                LayoutRect(
                    cell.x + it.x,
                    cell.y + it.y,
                    it.width,
                    it.height,
                )
            }
        }
    }

    /**
     * Whole standard columns that fit in the width, kept between 1 and 4.
     */
    fun columns(width: Float): Int =
        (width / LayoutDefinitions.targetTestCatalogColumnWidth).toInt().coerceIn(1, 4)

    fun fittedColumns(width: Float, gap: Float, minimum: Float): Int {
        require(minimum.isFinite() && minimum > 0f && width >= minimum) { "catalog_item_width_unavailable" }
        // Counts items of at least minimum width with gaps between them. Example: width 500, gap
        // 10, minimum 150 gives 510 / 160 = 3, then capped by columns(width).
        return minOf(columns(width), ((width + gap) / (minimum + gap)).toInt().coerceAtLeast(1))
    }

    /**
     * CONFIGURED keeps the tree unchanged; LEFT or RIGHT rebuilds it with the rail that holds
     * filters and source on that side.
     */
    fun withSidebar(root: LayoutConfigNode, side: CatalogSidebar): LayoutConfigNode {
        if (side == CatalogSidebar.CONFIGURED) return root
        val rail = requireNotNull(
            LayoutConfigNodes.commonAncestor(
                root,
                setOf(PickerSlot.CATALOG_FILTERS, PickerSlot.CATALOG_SOURCE),
            ),
        )

        // Rebuilds the tree, swapping the rail and the items column in the row that holds the rail.
        fun visit(node: LayoutConfigNode): LayoutConfigNode {
            val visitedChildren = node.children.map(::visit)
            // The row that holds the rail must have exactly two children, and one of them must
            // contain the items slot.
            val children = if (node is LayoutConfigNode.Row && node.children.any { it.id == rail.id }) {
                require(
                    node.children.size == 2 &&
                        node.children.any {
                            LayoutConfigNodes.slot(it, PickerSlot.CATALOG_ITEMS) != null
                        },
                )
                val sidebarNode = visitedChildren.single { it.id == rail.id }
                val catalog = visitedChildren.single { it.id != rail.id }
                if (side == CatalogSidebar.RIGHT) {
                    listOf(catalog, sidebarNode)
                } else {
                    listOf(sidebarNode, catalog)
                }
            } else {
                visitedChildren
            }
            // Every node is copied with its visited children, so the tree is rebuilt bottom-up and
            // the input tree is left unchanged.
            return when (node) {
                is LayoutConfigNode.Row -> node.copy(children = children)
                is LayoutConfigNode.Column -> node.copy(children = children)
                is LayoutConfigNode.Scroll -> node.copy(children = children)
                is LayoutConfigNode.Overlay -> node.copy(children = children)
                is LayoutConfigNode.Slot -> node.copy(children = children)
            }
        }

        return visit(root)
    }

    fun visibleRange(
        count: Int, columns: Int, rowHeight: Float, gap: Float,
        offset: Float, viewport: Float,
    ): IntRange {
        // Converts the visible window's exclusive end into a half-open IntRange.
        val range = VisibleWindow.range(count, columns, rowHeight, gap, offset, viewport)
        val endExclusive = range.endExclusive
        return range.first..<endExclusive
    }

    /**
     * A reset wins over a requested offset, which wins over the saved one.
     */
    fun resultOffset(saved: Float, requested: Float?, reset: Boolean): Float =
        if (reset) 0f else requested ?: saved

    fun contentOffset(
        contentY: Float,
        contentHeight: Float,
        viewportY: Float,
        viewportHeight: Float,
        fallback: Float,
    ): Float {
        // How far the content's bottom extends below the viewport's bottom. Example: content 0 to
        // 1000 in a viewport 0 to 400 gives 600.
        val offset = contentY + contentHeight - viewportY - viewportHeight
        return if (offset.isFinite()) {
            // Clamped to the scroll range; a viewport taller than the content allows only 0.
            offset.coerceIn(0f, maxOf(0f, contentHeight - viewportHeight))
        } else {
            // A non-finite offset, such as from NaN inputs, falls back to the given value, floored
            // at zero.
            fallback.coerceAtLeast(0f)
        }
    }
}
