/*
 * Lays out a production order picker page and the geometry around it. A page plan comes from
 * compiling a configured panel schema with title, search, fixed filter and source slots. Only SIZE
 * and TYPE filter groups are kept; each becomes a heading plus a button grid in one fixed-filter
 * column. That column is checked against its slot's viewport. `measure` retries with progressively
 * degraded settings, and `cachedMeasure` keeps results in a shared insertion-ordered map of at
 * most eight entries, which `clearMeasurementCache` empties. The remaining functions place a
 * sidebar beside a native table and reclaim vertical space, returning null rather than throwing
 * when inputs are non-finite or the geometry does not fit.
 */
package calvavo.features.production

import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiEdges
import calvavo.api.ui.UiGridTracks
import calvavo.api.ui.UiNode
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription
import calvavo.api.ui.UiVisibility
import calvavo.geometry.LayoutRect
import calvavo.geometry.RectGeometry
import calvavo.sources.SourceCatalogs
import calvavo.ui.layout.ConfiguredPanelLayout
import calvavo.ui.layout.FilterGroupLayout
import calvavo.ui.layout.LayoutConfigNode
import calvavo.ui.layout.LayoutConfigNodes
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.LayoutMetricValue
import calvavo.ui.layout.LayoutSchemaRegistry
import calvavo.ui.layout.PanelSlotSize
import calvavo.ui.layout.PickerSlot
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.layout.SourceBrowserLayout
import calvavo.ui.layout.UiGeometryCompilation
import calvavo.ui.layout.UiTreePlan
import com.fs.starfarer.api.ui.UIPanelAPI
import kotlin.jvm.internal.Ref

/**
 * Stateless apart from `measured`, which every `cachedMeasure` call reads and may write, so
 * results depend on call order once more than `CACHE_LIMIT` distinct inputs are seen.
 */
internal object ProductionOrderLayout {
    /**
     * A hit returns `snapshot()` of the stored plan. A miss measures, stores `plan.snapshot()` and
     * returns the freshly measured plan itself.
     */
    fun cachedMeasure(root: LayoutConfigNode, width: Float, height: Float, groups: List<ProductionOrderSourceTags.Group>, metrics: ResponsiveMetrics, fontKey: String, onFailure: (ConfiguredPanelLayout.Failure) -> Unit = {}, measureText: (String) -> Float): ProductionOrderLayoutPlan? {
        // Copying each entries list with `toList()` means later changes to the caller's lists
        // cannot alter the equality of a key already stored.
        val fixedGroups = groups
            .filter { it.role == ProductionOrderSourceTags.Role.SIZE || it.role == ProductionOrderSourceTags.Role.TYPE }
            .map { group -> group.copy(entries = group.entries.toList()) }
        // These definition values are part of the key, so a stored plan matches only while these
        // definitions read the same as when it was stored.
        val defensiveDefinitions = listOf(
            LayoutDefinitions.buttonLabelReservedWidth,
            LayoutDefinitions.sidebarGap,
            LayoutDefinitions.sourceTreeRowHeight,
            LayoutDefinitions.contentGap,
            LayoutDefinitions.headingContentGap,
            LayoutDefinitions.sectionHeadingHeight,
            LayoutDefinitions.productionFixedButtonGapMax,
            LayoutDefinitions.productionFixedSectionGapMax,
        )
        // `onFailure` and `measureText` are not in the key; two calls with the same `fontKey` but
        // different text measurers hit the same entry, and a hit never invokes `onFailure`.
        val key = MeasureKey(root, width, height, fixedGroups, metrics, fontKey, defensiveDefinitions)
        measured[key]?.let { return it.snapshot() }
        // A null result returns before insertion, so failing inputs are never cached and are
        // re-measured (and reported to `onFailure`) on every call.
        val plan = measure(root, width, height, fixedGroups, metrics, onFailure, measureText) ?: return null
        // `linkedMapOf` keeps insertion order and a hit does not reorder it, so `keys.first()` is
        // the oldest stored key: the ninth distinct key evicts the first one stored, however often
        // it was hit.
        if (measured.size >= CACHE_LIMIT) measured.remove(measured.keys.first())
        measured[key] = plan.snapshot()
        return plan
    }

    fun clearMeasurementCache() { measured.clear() }

    /**
     * False whenever either rect has a non-finite field or a zero or negative size; otherwise the
     * answer is `RectGeometry.inside(browser, obstacle)`.
     */
    fun coversBrowser(browser: LayoutRect, obstacle: LayoutRect): Boolean =
        listOf(browser, obstacle).all { r ->
            sequenceOf(r.x, r.y, r.width, r.height).all { it.isFinite() } && r.width > 0f && r.height > 0f
        } && RectGeometry.inside(browser, obstacle)

    fun freeLane(viewport: LayoutRect, table: LayoutRect, blockers: List<LayoutRect>, metrics: ResponsiveMetrics, minimumWidth: Float = 0f): LayoutRect? {
        // A missing or non-Row schema yields null here, which never equals ORDER_SIDEBAR, so only
        // a Row whose first slot child is ORDER_SIDEBAR suppresses the lane.
        val widthRoot = LayoutSchemaRegistry.panel("productionWidth") as? LayoutConfigNode.Row
        if (widthRoot?.children?.filterIsInstance<LayoutConfigNode.Slot>()?.firstOrNull()?.slot ==
            PickerSlot.ORDER_SIDEBAR) return null
        // Unlike the other helpers, zero-sized rects pass this check; only non-finite values and
        // negative sizes or minimum width are rejected.
        if ((listOf(viewport, table) + blockers).any { r ->
                !sequenceOf(r.x, r.y, r.width, r.height).all { it.isFinite() } ||
                    r.width < 0f || r.height < 0f
            } || !minimumWidth.isFinite() || minimumWidth < 0f) return null
        // The lane starts right of the table or the right-most blocker, whichever reaches further.
        // For example, table x=100 w=300 ends at 400, and a blocker ending at 450 wins, so with
        // gutter 8 the lane starts at 458. With no blockers, `viewport.x` stands in for them.
        val left = maxOf(table.x + table.width, blockers.maxOfOrNull { it.x + it.width } ?: viewport.x) + metrics.gutter
        // Width runs to the viewport's right edge less padding; with viewport x=0 w=1000 and
        // padding 12, 1000-12-458 gives 530.
        val width = viewport.x + viewport.width - metrics.padding - left
        val height = viewport.height - metrics.padding * 2f
        if (width <= 0f || height <= 0f || width < minimumWidth) return null
        // A single growing spacer with `minWidth = minimumWidth` is measured inside a row of the
        // lane size, so its bounds fill the lane.
        val plan = UiGeometryCompilation.measureBounds(
            UiTreeDescription(0L,
                UiNodes.row("production.freeLane",
                    listOf(UiNodes.spacer("sidebar",
                        UiNodeStyle(minWidth = minimumWidth, minHeight = height, grow = 1f))))),
            width, height,
        )
        // Throws IllegalStateException if the compiled plan has no "sidebar" node.
        val b = checkNotNull(plan.boundsInRoot("sidebar"))
        // Spacer bounds are relative to the lane, so they are shifted by `left` and the padded
        // viewport top. The result is discarded (null) unless `RectGeometry.clearOf` reports it
        // clear of every blocker.
        return LayoutRect(left + b.x, viewport.y + metrics.padding + b.y, b.width, b.height).takeIf {
            RectGeometry.clearOf(it, blockers)
        }
    }

    /**
     * The browser must lie within the host horizontally and its bottom must not pass the host's
     * bottom; width and x are kept from `browser`, and only y and height change.
     */
    fun sidebarViewport(browser: LayoutRect, host: LayoutRect, padding: Float = 0f): LayoutRect? {
        val finite = listOf(browser.x, browser.y, browser.width, browser.height,
            host.x, host.y, host.width, host.height).all { it.isFinite() }
        if (!finite || browser.width <= 0f || browser.height <= 0f || !padding.isFinite() ||
            padding < 0f || host.width <= 0f || host.height <= 0f || browser.x < host.x ||
            browser.x + browser.width > host.x + host.width ||
            host.y + host.height < browser.y + browser.height) return null
        // The top is the lower of `browser.y` and `host.y - padding`. For example, browser y=0,
        // host y=50, padding 10 gives top 40, and a host bottom of 650 gives height 610.
        val top = maxOf(browser.y, host.y - padding)
        val height = host.y + host.height - top
        // Height must exceed both paddings so the padded interior used by `allocateWidth` stays
        // positive.
        if (!height.isFinite() || height <= padding * 2f) return null
        return browser.copy(y = top, height = height)
    }

    /**
     * `source` is checked in sidebar-relative terms: it must start at or below zero and end within
     * `sidebar.height`, allowing 0.01 for float rounding.
     */
    /**
     * Re-lays the mounted page out to next (ReflowLayoutAction); true once the page took the new
     * geometry.
     */
    internal fun reflow(
        browser: UIPanelAPI,
        table: UIPanelAPI,
        page: ProductionOrderPageView.Prepared,
        current: ProductionOrderLayoutPlan,
        next: ProductionOrderLayoutPlan,
        pending: Ref.ObjectRef<ProductionOrderLayoutPlan?>,
    ): Boolean = ReflowLayoutAction(pending, browser, table, page, Ref.ObjectRef<ProductionOrderLayoutPlan>().also { it.element = current })(next)

    fun sourceBottom(sidebar: LayoutRect, source: LayoutRect): Float? =
        if (listOf(sidebar.y, sidebar.height, source.y, source.height).all { it.isFinite() } &&
            sidebar.height > 0f && source.y >= 0f && source.height > 0f &&
            source.y + source.height <= sidebar.height + 0.01f)
            /**
             * For example, sidebar y=40 h=600 and source y=100 h=400 give 40+600-100-400 = 140.
             */
            sidebar.y + sidebar.height - source.y - source.height else null

    /**
     * Null unless the gap between content bottom and browser bottom is at least the native inset;
     * e.g. content bottom 700, browser bottom 680 and inset 12 give 700-680-12 = 8, while an inset
     * of 25 gives null.
     */
    fun frameInset(
        browserBottom: Float, contentBottom: Float, nativeBottomInset: Float,
    ): Float? = if (listOf(browserBottom, contentBottom, nativeBottomInset).all { it.isFinite() } &&
        nativeBottomInset >= 0f && (contentBottom - browserBottom) >= nativeBottomInset)
        contentBottom - browserBottom - nativeBottomInset else null

    /**
     * Two bottoms count as shared within half a unit, e.g. 640.3 and 640.7 are true, 640.0 and
     * 640.6 false; NaN or infinite inputs are always false.
     */
    fun sharedContentBottom(sourceBottom: Float, nativeBottom: Float): Boolean =
        sourceBottom.isFinite() && nativeBottom.isFinite() &&
            kotlin.math.abs(sourceBottom - nativeBottom) <= 0.5f

    /**
     * Result of `allocateWidth`: `table` keeps the native y and height with planned x and width,
     * and `sidebar` is the projected sidebar slot.
     */
    data class WidthPlan(val table: LayoutRect, val sidebar: LayoutRect)

    /**
     * Splits the space from the native table's left edge to the browser's right edge between table
     * and sidebar by compiling the productionWidth schema with a pinned sidebar width. Every
     * failed precondition, schema lookup or post-check yields null.
     */
    fun allocateWidth(browser: LayoutRect, table: LayoutRect, sidebarMinimum: Float, tableMinimum: Float, gutter: Float, padding: Float, root: LayoutConfigNode? = LayoutSchemaRegistry.panel("productionWidth"), sidebarViewport: LayoutRect = browser): WidthPlan? {
        if (listOf(browser.x, browser.y, browser.width, browser.height,
                table.x, table.y, table.width, table.height, sidebarMinimum, tableMinimum,
                gutter, padding, sidebarViewport.x, sidebarViewport.y,
                sidebarViewport.width, sidebarViewport.height).any { !it.isFinite() } ||
            sidebarMinimum <= 0f || tableMinimum <= 0f || gutter < 0f || padding < 0f ||
            table.x < browser.x || table.width < tableMinimum ||
            table.height <= 0f) return null
        /**
         * Allocation always starts at the native table's x; e.g. browser x=0 w=1200 and table
         * x=200 give `available` 1000.
         */
        val nativeTableX = table.x
        val available = browser.x + browser.width - nativeTableX
        /**
         * `sidebarViewport` must share the browser's x and width exactly and may only start at or
         * below the browser's top while reaching at least its bottom.
         */
        if (root == null || available <= 0f || browser.height <= padding * 2f ||
            sidebarViewport.height <= padding * 2f || sidebarViewport.x != browser.x ||
            sidebarViewport.y < browser.y ||
            sidebarViewport.width != browser.width ||
            sidebarViewport.y + sidebarViewport.height < browser.y + browser.height) return null
        /**
         * Exactly one ORDER_TABLE and one ORDER_SIDEBAR slot must be direct children of the row;
         * `singleOrNull` also rejects duplicates.
         */
        val schemaRoot = root as? LayoutConfigNode.Row ?: return null
        val nativeTable = schemaRoot.children.filterIsInstance<LayoutConfigNode.Slot>()
            .singleOrNull { it.slot == PickerSlot.ORDER_TABLE } ?: return null
        val sidebarNode = schemaRoot.children.filterIsInstance<LayoutConfigNode.Slot>()
            .singleOrNull { it.slot == PickerSlot.ORDER_SIDEBAR } ?: return null
        /**
         * Schema metric references resolve only against these three names; any other reference
         * becomes NaN in `allocateWidthValue` and fails the checks below.
         */
        val metricValues = mapOf(
            "layout.gutter" to gutter,
            "production.table.minWidth" to tableMinimum,
            "production.table.nativeWidth" to table.width,
        )
        /**
         * A missing gap counts as zero.
         */
        val allowedGap = allocateWidthValue(metricValues, schemaRoot.style.gap, 0f)
        /**
         * Schema minimums can only raise the caller's minimums, never lower them.
         */
        val allowedTableMin = maxOf(tableMinimum, allocateWidthValue(metricValues, nativeTable.style.minWidth, 0f))
        val allowedSidebarMin = maxOf(sidebarMinimum, allocateWidthValue(metricValues, sidebarNode.style.minWidth, 0f))
        /**
         * A missing max width means unbounded.
         */
        val allowedSidebarMax = allocateWidthValue(metricValues, sidebarNode.style.maxWidth, Float.POSITIVE_INFINITY)
        /**
         * A missing preferred width falls back to the sidebar minimum.
         */
        val preferred = allocateWidthValue(metricValues, sidebarNode.style.preferredWidth, allowedSidebarMin)
        /**
         * The max may be infinite but not NaN, and must not undercut the minimum.
         */
        if (!allowedGap.isFinite() || allowedGap < 0f || !allowedTableMin.isFinite() ||
            !allowedSidebarMin.isFinite() || !preferred.isFinite() ||
            allowedSidebarMax.isNaN() || allowedSidebarMax < allowedSidebarMin) return null
        /**
         * For example, available 1000, gap 16 and table minimum 500 leave 484 for the sidebar.
         */
        val availableSidebar = available - allowedGap - allowedTableMin
        if (availableSidebar < allowedSidebarMin) return null
        /**
         * With sidebar min 240, preferred 320 and no max, the target is 320; a preferred 600
         * clamps to 600 and then to the 484 that is available.
         */
        val targetSidebar = minOf(preferred.coerceIn(allowedSidebarMin, allowedSidebarMax), availableSidebar)
        /**
         * Preferred and minimum are both pinned to the target so compilation cannot shrink the
         * sidebar below the chosen width.
         */
        val allocatedSidebar = sidebarNode.copy(style = sidebarNode.style.copy(
            preferredWidth = LayoutMetricValue.Literal(targetSidebar),
            minWidth = LayoutMetricValue.Literal(targetSidebar),
            maxWidth = LayoutMetricValue.Literal(allowedSidebarMax)))
        /**
         * The replacement matches by identity, so only the slot found above is swapped even if
         * another child is equal to it.
         */
        val allocatedRoot = schemaRoot.copy(children = schemaRoot.children.map {
            if (it === sidebarNode) allocatedSidebar else it
        })
        /**
         * The page is compiled inside the padded sidebar viewport, horizontally from the native
         * table's x over `available`.
         */
        val plan = ConfiguredPanelLayout.tryCompilePage(
            root = allocatedRoot,
            bounds = LayoutRect(nativeTableX, sidebarViewport.y + padding, available, sidebarViewport.height - padding * 2f),
            bindings = mapOf(
                PickerSlot.ORDER_TABLE to PanelSlotSize(minWidth = tableMinimum),
                PickerSlot.ORDER_SIDEBAR to PanelSlotSize(minWidth = sidebarMinimum),
            ),
            metrics = metricValues,
        ) ?: return null
        val projected = plan.projected ?: return null
        val plannedTable = projected[PickerSlot.ORDER_TABLE]
        val plannedSidebar = projected[PickerSlot.ORDER_SIDEBAR]
        /**
         * The region used for containment takes its vertical extent from the planned sidebar, so
         * only the horizontal fit is really tested for the sidebar.
         */
        val allocated = LayoutRect(nativeTableX, plannedSidebar.y, available, plannedSidebar.height)
        /**
         * The plan is rejected if the sidebar leaves the region, the table leaves it, the two
         * overlap, or the table grows more than 0.01 past its native width.
         */
        if (!RectGeometry.inside(plannedSidebar, allocated) ||
            plannedTable.x < nativeTableX ||
            plannedTable.x + plannedTable.width > nativeTableX + available ||
            RectGeometry.overlaps(plannedSidebar, plannedTable) ||
            plannedTable.width > table.width + 0.01f) return null
        return WidthPlan(table.copy(x = plannedTable.x, width = plannedTable.width), plannedSidebar)
    }

    /**
     * Extends the table upward to `browser.y + inset` while keeping its bottom, provided the table
     * lies inside the browser and the uncovered strip is free of blockers.
     */
    fun tableBounds(browser: LayoutRect, table: LayoutRect, inset: Float, blockers: List<LayoutRect>): LayoutRect? {
        if (listOf(browser.x, browser.y, browser.width, browser.height, table.x,
                table.y, table.width, table.height, inset).any { !it.isFinite() } ||
            inset < 0f || browser.width <= 0f || browser.height <= 0f ||
            table.width <= 0f || table.height <= 0f) return null
        val top = browser.y + inset
        val nativeBottom = table.y + table.height
        // The new top must not be below the table's current top, and the table must fit the
        // browser horizontally and at the bottom, each within 0.01.
        if (top > table.y + 0.01f || table.x < browser.x ||
            table.x + table.width > browser.x + browser.width + 0.01f ||
            nativeBottom > browser.y + browser.height + 0.01f) return null
        // The strip between the new and old top; e.g. browser y=0, inset 30 and table y=80 h=500
        // give a strip y=30 h=50.
        val reclaimed = LayoutRect(
            x = table.x,
            y = top,
            width = table.width,
            height = (table.y - top).coerceAtLeast(0f),
        )
        // Strips of 0.01 or less skip the blocker test.
        if (reclaimed.height > 0.01f && !RectGeometry.clearOf(reclaimed, blockers)) return null
        // Continuing the example, the result is y=30 with height 580-30 = 550.
        return table.copy(y = top, height = nativeBottom - top)
    }

    /**
     * Returns null for non-positive sizes, a schema without an ORDER_FIXED_FILTERS slot or without
     * column settings. Otherwise it tries up to four progressively degraded attempts and returns
     * the first plan that fits.
     */
    fun measure(root: LayoutConfigNode, width: Float, height: Float, groups: List<ProductionOrderSourceTags.Group>, metrics: ResponsiveMetrics, onFailure: (ConfiguredPanelLayout.Failure) -> Unit = {}, measureText: (String) -> Float = { it.length * 8f }): ProductionOrderLayoutPlan? {
        if (width <= 0f || height <= 0f) return null
        val fixedSlot = LayoutConfigNodes.slot(root, PickerSlot.ORDER_FIXED_FILTERS) ?: return null
        val requested = fixedSlot.columns ?: return null
        // A filter cell is never narrower than two row heights.
        val minCell = metrics.rowHeight * 2f
        val capacity = (FilterGroupLayout.capacity(width, minCell, metrics.buttonGap))
        // Requested columns are clipped to what fits; e.g. 4 requested with capacity 3 gives 3 and
        // records "reduced_columns", while capacity 0 gives null.
        val columns = requested.coerceAtMost(capacity).takeIf { it >= 1 } ?: return null
        // Only SIZE and TYPE groups are laid out, even when called directly without
        // `cachedMeasure`.
        val fixedGroups = groups.filter {
            it.role == ProductionOrderSourceTags.Role.SIZE || it.role == ProductionOrderSourceTags.Role.TYPE
        }
        // Collapsed groups need no width; the others need the minimum width of their fixed entry
        // labels measured with `measureText`.
        val fixedCandidateWidths = fixedGroups.associateWith { group ->
            if (group.visibility == UiVisibility.COLLAPSED) 0f else
                FilterGroupLayout.minimumWidth(
                    ProductionOrderSourceTags.fixedEntries(group).map(SourceCatalogs.Entry::label),
                    metrics.rowHeight,
                    measureText,
                )
        }
        // Any group wider than the whole page, or with a non-finite width, cannot fit in any
        // attempt, so measurement stops here.
        if (fixedCandidateWidths.values.any { !it.isFinite() || it > width }) return null
        // The gap between fixed sections is the smaller of the two scaled limits.
        val fixedSectionGap = minOf(
            LayoutDefinitions.sidebarGap * metrics.scale,
            LayoutDefinitions.productionFixedSectionGapMax * metrics.scale,
        )
        val degradation = buildList { if (columns < requested) add("reduced_columns") }
        // First attempt: headings as the metrics request and four source tree rows.
        measureAttempt(fixedGroups, fixedCandidateWidths, minCell, width, root, height,
            columns, onFailure, requested, metrics, metrics.sectionHeadingsVisible,
            fixedSectionGap, 4, degradation)?.let { return it }
        // "hidden_headings" is recorded only when headings were on and there is at least one group
        // to hide them from.
        val headingDegradation = degradation + if (metrics.sectionHeadingsVisible && fixedGroups.isNotEmpty())
            listOf("hidden_headings") else emptyList()
        measureAttempt(fixedGroups, fixedCandidateWidths, minCell, width, root, height,
            columns, onFailure, requested, metrics, false, fixedSectionGap, 4,
            headingDegradation)?.let { return it }
        val hasNativeExtendedGroups = fixedGroups.any {
            it.id.startsWith("native:") || ProductionOrderExtraFilters.isExtra(it.id)
        }
        // Compacting also lowers the row height and button gap used for the title, search and
        // source slots; without native or extra groups `compactMetrics` is `metrics` itself.
        val compactMetrics = if (hasNativeExtendedGroups) metrics.copy(
            rowHeight = minOf(metrics.rowHeight, LayoutDefinitions.sourceTreeRowHeight),
            buttonGap = minOf(metrics.buttonGap,
                LayoutDefinitions.productionFixedButtonGapMax * metrics.scale),
        ) else metrics
        measureAttempt(fixedGroups, fixedCandidateWidths, minCell, width, root, height,
            columns, onFailure, requested, compactMetrics, false, fixedSectionGap, 4,
            headingDegradation + "compact_toolbar")?.let { return it }
        // Final attempt: no button gap, no section gap, three source rows, and `tightened` turns
        // the page content gap to zero.
        return measureAttempt(fixedGroups, fixedCandidateWidths, minCell, width, root, height,
            columns, onFailure, requested, compactMetrics.copy(buttonGap = 0f), false, 0f, 3,
            headingDegradation + listOf("compact_toolbar", "tightened_gaps"), tightened = true)
    }

    /**
     * Resolves a schema metric: null gives the fallback, a literal its value, and a reference its
     * value in `values`, or NaN when the name is absent.
     */
    private fun allocateWidthValue(
        values: Map<String, Float>,
        value: LayoutMetricValue?,
        fallback: Float,
    ): Float = when (value) {
        null -> fallback
        is LayoutMetricValue.Literal -> value.value
        is LayoutMetricValue.Reference -> values[value.name] ?: Float.NaN
    }

    /**
     * Builds the fixed filter column for one set of settings, compiles the page around it, and
     * returns null unless every slot, cell and height check passes.
     */
    private fun measureAttempt(groups: List<ProductionOrderSourceTags.Group>, candidateWidths: Map<ProductionOrderSourceTags.Group, Float>, minCell: Float, width: Float, baseRoot: LayoutConfigNode, height: Float, columns: Int, onFailure: (ConfiguredPanelLayout.Failure) -> Unit, requestedColumns: Int, metrics: ResponsiveMetrics, showHeadings: Boolean, fixedSectionGap: Float, nativeSourceRows: Int, degradation: List<String>, tightened: Boolean = false): ProductionOrderLayoutPlan? {
        val fixedSections = mutableListOf<UiNode>()
        // These clamped metrics apply only to the fixed filter grids; page slots and the source
        // tree use `metrics` as passed.
        val attemptMetrics = metrics.copy(
            rowHeight = minOf(metrics.rowHeight, LayoutDefinitions.sourceTreeRowHeight),
            buttonGap = minOf(metrics.buttonGap, LayoutDefinitions.productionFixedButtonGapMax * metrics.scale),
        )
        val fixedChoiceIds = linkedMapOf<ProductionOrderSourceTags.Group, List<String>>()
        val fixedHeadingIds = linkedMapOf<ProductionOrderSourceTags.Group, String?>()
        // Each is null when its id is absent or appears more than once.
        val size = groups.singleOrNull { it.id == "extra:crew" }
        val type = groups.singleOrNull { it.id == "extra:phase" }
        // Crew and phase share one four-column grid when four cells fit the width.
        val pairedCandidateWidth = maxOf(
            candidateWidths[size] ?: minCell,
            candidateWidths[type] ?: minCell,
        )
        // The pair shares a grid only when both exist and at least four cells of the wider
        // candidate width fit the page width.
        val pairsShipSizeRow = size != null && type != null &&
            FilterGroupLayout.capacity(width, pairedCandidateWidth, attemptMetrics.buttonGap) >= 4
        groups.forEach { group ->
            if (pairsShipSizeRow && group === type) return@forEach
            // The heading-to-buttons gap is at most half the section gap, so it is zero in the
            // tightened attempt.
            val sectionGap = minOf(LayoutDefinitions.headingContentGap * metrics.scale, fixedSectionGap / 2f)
            val brief = ProductionOrderExtraFilters.definition(group.id)
            // Headings appear only when enabled and the group either has no extra-filter
            // definition or has the "wing-roles" definition.
            val heading = (showHeadings && (brief == null ||
                brief.id == "wing-roles")).let { if (it) ProductionOrderSourceTags.heading(group) else null }
            val range = ProductionOrderExtraFilters.control(group.id) ==
                ProductionOrderExtraFilters.Control.RANGE
            val entryCount = ProductionOrderSourceTags.fixedEntries(group).size
            // The first matching rule wins; e.g. a "native:" group with 3 entries gets 3 columns,
            // while one with 5 entries falls back to `columns`.
            val actualColumns = when {
                range -> 1
                group.visibility == UiVisibility.COLLAPSED -> 1
                pairsShipSizeRow && group === size -> 4
                group.id == "wing-roles" -> 3
                group.id == "extra:damage" -> 4
                group.id.startsWith("native:") && entryCount in 3..4 -> entryCount
                else -> columns
            }
            val idPrefix = "production.fixed.${group.id}"
            val cellWidth = when {
                group.visibility == UiVisibility.COLLAPSED -> 0f
                pairsShipSizeRow && group === size -> pairedCandidateWidth
                else -> candidateWidths.getValue(group)
            }
            // Range controls are taller by top and bottom padding, applied as node margin over a
            // row-height minimum.
            val cellHeight = if (range) metrics.rowHeight + metrics.padding * 2f else
                attemptMetrics.rowHeight
            // A paired grid always has four choices, whatever the crew group's entry count.
            val choiceCount = if (pairsShipSizeRow && group === size) 4 else entryCount
            val choiceIds = List(choiceCount) { "$idPrefix.choice-$it" }
            val buttons = UiNodes.grid(
                "$idPrefix.buttons",
                UiGridTracks.Fit(actualColumns),
                choiceIds.map { choiceId ->
                    UiNodes.external(choiceId, choiceId, 0L, UiContentMode.PREPARED, UiNodeStyle(
                                minWidth = cellWidth,
                                minHeight = if (range) metrics.rowHeight else cellHeight,
                                margin = if (range) UiEdges(
                                    top = metrics.padding,
                                    bottom = metrics.padding,
                                ) else UiEdges(),
                            ))
                },
                UiNodeStyle(gap = attemptMetrics.buttonGap),
            )
            // A heading id is recorded only when a heading node is created, so later lookups of
            // `fixedHeadingIds` return null for headingless groups.
            val headingNode = heading?.let { _ ->
                "$idPrefix.heading".also { fixedHeadingIds[group] = it }.let { id ->
                    UiNodes.external(id, id, 0L, UiContentMode.PREPARED, UiNodeStyle(
                                minHeight = LayoutDefinitions.sectionHeadingHeight,
                            ))
                }
            }
            fixedChoiceIds[group] = choiceIds
            if (pairsShipSizeRow && group === size) {
                // The phase group maps to the same four ids as crew; the split into two and two
                // happens when sections are built.
                fixedChoiceIds[type!!] = fixedChoiceIds.getValue(group)
            }
            fixedSections += UiNodes.column(
                key = idPrefix,
                children = listOfNotNull(headingNode, buttons),
                style = UiNodeStyle(gap = sectionGap),
                visibility = group.visibility,
            )
        }
        val fixedDescription = UiTreeDescription(
            0L,
            UiNodes.column(
                "production.fixed.flow",
                fixedSections,
                UiNodeStyle(gap = fixedSectionGap),
            ),
        )
        // The intrinsic height at full page width estimates the column's height before the page
        // slot size is known.
        val intrinsic = UiGeometryCompilation.demand(fixedDescription)
        intrinsic.measure(width)
        val fixedHeightEstimate = intrinsic.rect.height
        fun attemptCompile(description: UiTreeDescription, naturalHeight: Float, available: Float): UiTreePlan =
            UiGeometryCompilation.measureBounds(description, available, naturalHeight)
        // The preview's height becomes the fixed slot's cross-axis minimum in the page compile.
        val fixedPreview = attemptCompile(fixedDescription, fixedHeightEstimate, width)
        val titleLimit = metrics.rowHeight * 2f
        val searchLimit = metrics.rowHeight * 3f
        // For example, with a tree row of 24, row height 32 and gap 4, four rows give 96+96+12 =
        // 204.
        val sourceMinimum = LayoutDefinitions.sourceTreeRowHeight * nativeSourceRows +
            metrics.rowHeight * 3f + metrics.buttonGap * 3f
        val plan = ConfiguredPanelLayout.tryCompilePage(
            root = baseRoot,
            bounds = LayoutRect(0f, 0f, width, height),
            bindings = mapOf(
                PickerSlot.ORDER_TITLE to PanelSlotSize(titleLimit, metrics.rowHeight),
                PickerSlot.ORDER_SEARCH to PanelSlotSize(searchLimit, metrics.rowHeight),
                PickerSlot.ORDER_FIXED_FILTERS to PanelSlotSize(
                    minWidth = columns * minCell,
                    height = fixedPreview.root.bounds.height,
                ),
                PickerSlot.ORDER_SOURCE to PanelSlotSize(metrics.rowHeight * 3f, sourceMinimum),
            ),
            metrics = mapOf(
                "layout.rowHeight" to metrics.rowHeight,
                "layout.buttonGap" to metrics.buttonGap,
                "layout.contentGap" to if (tightened) 0f else
                    LayoutDefinitions.contentGap * metrics.scale,
                "layout.sourceMinHeight" to sourceMinimum,
            ),
            onFailure = onFailure,
        ) ?: return null
        // Throws if a successful compile has no projection.
        val projectedPlan = plan.projected!!
        val sourceTree = SourceBrowserLayout.measure(
            bounds = projectedPlan[PickerSlot.ORDER_SOURCE],
            rowHeight = metrics.rowHeight,
            gap = metrics.buttonGap,
            minimumTreeHeight = LayoutDefinitions.sourceTreeRowHeight * nativeSourceRows,
            tabs = true,
        ) ?: return null
        val hasExtendedSources = groups.any {
            it.id.startsWith("native:") || ProductionOrderExtraFilters.isExtra(it.id)
        }
        // When native or extra groups are present, the source tree must take at least half the
        // page height.
        if (hasExtendedSources && sourceTree.tree.height + 0.01f < height / 2f) return null
        val fixedViewport = projectedPlan[PickerSlot.ORDER_FIXED_FILTERS]
        // For example, a 400-wide slot with gap 8 and 3 columns gives (400-16)/3 = 128 per cell,
        // which must reach `minCell`.
        val candidateCellWidth = (fixedViewport.width - metrics.buttonGap * (columns - 1)) / columns
        if (candidateCellWidth < minCell) return null
        if (intrinsic.intrinsicSize(fixedViewport.width).minWidth > fixedViewport.width) return null
        // `intrinsic` is re-measured at the real slot width before `rect` is read again, so this
        // call must precede the next line.
        intrinsic.measure(fixedViewport.width)
        val finalFixedHeight = intrinsic.rect.height
        if (finalFixedHeight > fixedViewport.height) return null
        // When every section is collapsed no tree is compiled, but bounds still come from
        // `measureBounds`.
        val fixedTree = if (fixedSections.all { it.visibility == UiVisibility.COLLAPSED }) {
            null
        } else UiGeometryCompilation.compile(fixedDescription, UiBudget(0f, 0f, fixedViewport.width, finalFixedHeight))
        val fixedPlan = fixedTree?.plan
            ?: UiGeometryCompilation.measureBounds(fixedDescription, fixedViewport.width, finalFixedHeight)
        // Converts node bounds from the fixed column into page coordinates; throws if the id is
        // not in the plan.
        fun bounds(id: String): LayoutRect {
            val bounds = checkNotNull(fixedPlan.boundsInRoot(id))
            return LayoutRect(
                fixedViewport.x + bounds.x,
                fixedViewport.y + bounds.y,
                bounds.width,
                bounds.height,
            )
        }
        // Every choice cell must be at least its group's candidate width, within 0.01.
        if (groups.any { fixedChoiceIds.getValue(it).any { id ->
                bounds(id).width + 0.01f < candidateWidths.getValue(it)
            } }) return null
        if (fixedPlan.root.bounds.height > fixedViewport.height + 0.01f) return null
        // Paired groups split the shared grid: crew takes the first two rects and ids, phase the
        // last two.
        val actualFixed = groups.map {
            val choices = fixedChoiceIds.getValue(it).map(::bounds)
            ProductionFixedSection(it, fixedHeadingIds[it]?.let(::bounds),
                when {
                    pairsShipSizeRow && it === size -> choices.take(2)
                    pairsShipSizeRow && it === type -> choices.drop(2)
                    else -> choices
                }, fixedHeadingIds[it],
                when {
                    pairsShipSizeRow && it === size -> fixedChoiceIds.getValue(it).take(2)
                    pairsShipSizeRow && it === type -> fixedChoiceIds.getValue(it).drop(2)
                    else -> fixedChoiceIds.getValue(it)
                })
        }
        // Geometry objects are attached after construction; `degradation` records which fallbacks
        // produced this plan.
        return ProductionOrderLayoutPlan(projectedPlan, actualFixed, metrics, requestedColumns,
            columns, showHeadings, degradation, sourceTree).also {
                it.fixedGeometry = fixedTree
                it.pageGeometry = plan.geometry
            }
    }

    /**
     * Insertion order drives the eviction in `cachedMeasure`.
     */
    private val measured = linkedMapOf<MeasureKey, ProductionOrderLayoutPlan>()
    private const val CACHE_LIMIT = 8
    /**
     * Equality is exact, including float fields, so widths 320f and 320.0001f give different keys.
     */
    private data class MeasureKey(
        val root: LayoutConfigNode,
        val width: Float,
        val height: Float,
        val groups: List<ProductionOrderSourceTags.Group>,
        val metrics: ResponsiveMetrics,
        val fontKey: String,
        val definitions: List<Float>,
    )
}
