/*
 * Builds a fixed-height UI node tree for a catalog's filter groups, then turns that tree into
 * measured rectangles for each group. describe checks the groups and picks each group's layout
 * policy: the group's own layout first, then the matching configured slot's filterLayout, then a
 * default. It either stacks every section in one column or follows the configured tree of rows and
 * columns, turning a row into a column when its children do not fit. Each built section records
 * its node keys in a registry indexed by group. measure resolves those keys to bounds, so it needs
 * a Form returned by describe.
 */
package calvavo.ui.layout

import java.util.Collections
import kotlin.math.max
import kotlin.math.min

import calvavo.api.search.FilterLayout
import calvavo.api.ui.UiNode
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription
import calvavo.api.ui.UiVisibility
import calvavo.geometry.LayoutRect

object CatalogFilterView {
    /**
     * Node keys recorded for one group so measure can look up its bounds later; title is null when
     * the section layout produced no title key.
     */
    data class Section(
        val key: String,
        val title: String?,
        val choices: List<String>,
        val sectionHeading: Boolean,
        val visibility: UiVisibility,
    )

    /**
     * width and height are the size the root was built for, and measure lays the tree out again at
     * exactly that size; sections follows the order of the groups.
     */
    data class Form(
        val root: UiNode,
        val width: Float,
        val height: Float,
        val sections: List<Section>,
    )

    fun describe(
        width: Float,
        metrics: ResponsiveMetrics,
        groups: List<CatalogLayout.FilterGroup>,
        configured: LayoutConfigNode?,
        measureHeading: (String) -> Float,
        measureText: (String) -> Float,
    ): Form {
        require(width.isFinite() && width > 0f) { "catalog_filter_width_unavailable" }
        /**
         * Ids must be non-blank and unique because section keys are "section:<id>" and measure
         * strips that prefix to recover the id.
         */
        require(groups.all { it.id.isNotBlank() } && groups.map { it.id }.distinct().size == groups.size) {
            "catalog_filter_identity_invalid"
        }
        /**
         * Each gap is the metric value capped at the scaled production maximum, e.g. buttonGap 12,
         * max 8, scale 1.5 gives min(12, 12) = 12.
         */
        val fixedGap = min(metrics.buttonGap, LayoutDefinitions.productionFixedButtonGapMax * metrics.scale)
        val fixedSectionGap = min(metrics.contentGap, LayoutDefinitions.productionFixedSectionGapMax * metrics.scale)
        val declarations = configured?.let(::leaves)
        /**
         * When a configured tree exists and the group has no layout of its own, single throws
         * unless exactly one slot declaration matches the group's slot.
         */
        fun policy(index: Int): FilterLayout = groups[index].layout
            ?: declarations?.single { it.slot == groups[index].slot }?.filterLayout
            ?: FilterLayout()
        /**
         * Collapsed groups, collapsed titles and untitled groups all contribute a heading width of
         * 0.
         */
        val rawHeadingWidths = groups.indices.map { index ->
            if (groups[index].visibility == UiVisibility.COLLAPSED || policy(index).titleVisibility == UiVisibility.COLLAPSED) {
                0f
            } else {
                groups[index].title?.let(measureHeading) ?: 0f
            }
        }
        // Groups sharing a title track use the widest heading of that track.
        val sharedHeadingWidths = groups.indices
            .filter { groups[it].visibility != UiVisibility.COLLAPSED && policy(it).titleVisibility != UiVisibility.COLLAPSED }
            .filter { policy(it).titleTrack != null }
            .groupBy { policy(it).titleTrack!! }
            .mapValues { (_, indices) -> indices.map(rawHeadingWidths::get).reduce(::max) }
        /**
         * section fills this slot by slot, and the final checkNotNull requires every group to have
         * been built.
         */
        val registry = arrayOfNulls<Section>(groups.size)
        /**
         * A collapsed group's minimum width is two row heights; other groups derive theirs from
         * their labels.
         */
        fun minimum(index: Int): Float = if (groups[index].visibility == UiVisibility.COLLAPSED) {
            metrics.rowHeight * 2f
        } else FilterGroupLayout.minimumWidth(groups[index].labels, metrics.rowHeight, measureText)
        fun nodes(index: Int, availableWidth: Float): FilterSectionLayout.Nodes {
            val group = groups[index]
            val groupPolicy = policy(index)
            val headingWidth = groupPolicy.titleTrack?.let(sharedHeadingWidths::get) ?: rawHeadingWidths[index]
            // Range groups use the picker range height; other groups use the row height capped at
            // the source tree row height.
            val choiceHeight = if (group.range) PickerFilterSectionLayout.rangeHeight(metrics) else min(metrics.rowHeight, LayoutDefinitions.sourceTreeRowHeight)
            return FilterSectionLayout.build(
                "section:${group.id}",
                availableWidth,
                group.labels.size,
                minimum(index),
                choiceHeight,
                LayoutDefinitions.sectionHeadingHeight,
                group.title,
                headingWidth,
                fixedGap,
                min(fixedSectionGap / 2f, LayoutDefinitions.headingContentGap),
                groupPolicy,
                group.visibility,
            )
        }
        /**
         * Measures the section at the width it is given to find its height, then records its keys
         * for measure.
         */
        fun section(index: Int, availableWidth: Float): Built {
            val group = groups[index]
            val planedNodes = nodes(index, availableWidth)
            val measurement = UiGeometryCompilation.demand(UiTreeDescription(0L, planedNodes.node))
            measurement.measure(availableWidth)
            registry[index] = Section(
                key = planedNodes.node.key,
                title = planedNodes.titleKey,
                choices = planedNodes.choiceKeys,
                sectionHeading = planedNodes.sectionHeading,
                visibility = group.visibility,
            )
            return Built(planedNodes.node, measurement.rect.height)
        }
        /**
         * Slots report their section's minimum intrinsic width, or 0 when collapsed; containers
         * report their widest child, whether they are rows or columns.
         */
        fun minimumNode(node: LayoutConfigNode): Float {
            if (node is LayoutConfigNode.Slot) {
                val index = groups.indexOfFirst { it.slot == node.slot }
                if (groups[index].visibility == UiVisibility.COLLAPSED) return 0f
                val group = groups[index]
                val groupPolicy = policy(index)
                return FilterSectionLayout.demand(
                    "minimum:${group.id}",
                    group.labels.size,
                    minimum(index),
                    metrics.rowHeight,
                    LayoutDefinitions.sectionHeadingHeight,
                    group.title,
                    groupPolicy.titleTrack?.let(sharedHeadingWidths::get) ?: rawHeadingWidths[index],
                    fixedGap,
                    fixedSectionGap / 2f,
                    groupPolicy,
                ).intrinsicSize(width).minWidth
            }
            return if (node.children.isEmpty()) 0f else node.children.maxOf(::minimumNode)
        }
        /**
         * Only slots of collapsed groups drop out; containers always count.
         */
        fun participates(node: LayoutConfigNode): Boolean = when (node) {
            is LayoutConfigNode.Slot -> groups.single { it.slot == node.slot }.visibility != UiVisibility.COLLAPSED
            else -> true
        }
        fun build(node: LayoutConfigNode, availableWidth: Float): Built = when (node) {
            is LayoutConfigNode.Slot -> section(groups.indexOfFirst { it.slot == node.slot }, availableWidth)
            else -> {
                val children = node.children.filter(::participates)
                // A row stays horizontal only if every participating child fits its equal share of the width.
                val horizontal = node is LayoutConfigNode.Row &&
                    children.all { minimumNode(it) <= (availableWidth - fixedGap * max(children.size - 1, 0)) / max(children.size, 1) }
                // Example: width 300, gap 10 and three children give (300 - 20) / 3, about 93.3
                // each; a column gives every child the full width.
                val childWidth = if (horizontal && children.isNotEmpty()) {
                    (availableWidth - fixedGap * (children.size - 1)) / children.size
                } else availableWidth
                // Every child is built, even those that do not participate, so collapsed sections
                // are still registered; only the height below leaves them out.
                val builtChildren = node.children.map { build(it, childWidth) }
                val visibleChildren = builtChildren.filter { it.node.visibility != UiVisibility.COLLAPSED }
                // A row is as tall as its tallest visible child; a column adds the visible heights
                // plus one gap between each pair, e.g. 40 + 60 + 8 = 108.
                val height = if (horizontal) {
                    visibleChildren.maxOfOrNull(Built::height) ?: 0f
                } else visibleChildren.sumOf { it.height.toDouble() }.toFloat() + fixedSectionGap * max(visibleChildren.size - 1, 0)
                val unitNode = if (horizontal)
                    UiNodes.row("catalog-filter-config:${node.id}", builtChildren.map { it.node }, describeFixed(height, fixedGap))
                else UiNodes.column("catalog-filter-config:${node.id}", builtChildren.map { it.node }, describeFixed(height, fixedSectionGap))
                Built(unitNode, height)
            }
        }
        /**
         * Without a configured tree, all groups are stacked in one column at the full width.
         */
        val root = if (configured != null) {
            build(configured, width)
        } else {
            val builtSections = groups.indices.map { section(it, width) }
            val visible = builtSections.filter { it.node.visibility != UiVisibility.COLLAPSED }
            val rootHeight = visible.sumOf { it.height.toDouble() }.toFloat() + fixedSectionGap * max(visible.size - 1, 0)
            Built(UiNodes.column("catalog-filters", builtSections.map { it.node }, describeFixed(rootHeight, fixedSectionGap)), rootHeight)
        }
        /**
         * The list follows group order; checkNotNull throws if a group's slot never appeared in
         * the configured tree.
         */
        return Form(root.node, width, root.height, Collections.unmodifiableList(registry.map(::checkNotNull)))
    }

    fun measure(form: Form): List<CatalogLayout.FilterSection> {
        // Returning early skips laying out the tree when there are no sections.
        if (form.sections.isEmpty()) return emptyList()
        // The tree is laid out again at the size describe computed, so bounds match the fixed
        // heights set there.
        val plan = UiGeometryCompilation.measureBounds(UiTreeDescription(0L, form.root), form.width, form.height)
        return form.sections.map { section ->
            CatalogLayout.FilterSection(
                bounds(plan, section.key),
                section.title?.let { bounds(plan, it) },
                section.choices.map { bounds(plan, it) },
                section.sectionHeading,
                section.key.removePrefix("section:"),
                section.visibility,
            )
        }
    }

    /**
     * Collects slot leaves depth first, left to right.
     */
    private fun leaves(node: LayoutConfigNode): List<LayoutConfigNode.Slot> =
        if (node is LayoutConfigNode.Slot) listOf(node) else node.children.flatMap(::leaves)

    // Pins the node's height to exactly the given value.
    private fun describeFixed(height: Float, gap: Float): UiNodeStyle =
        UiNodeStyle(minHeight = height, preferredHeight = height, maxHeight = height).gap(gap)

    /**
     * Throws if the plan has no node with the key, so keys must come from the Form that was laid
     * out.
     */
    private fun bounds(plan: UiTreePlan, key: String): LayoutRect {
        val bounds = checkNotNull(plan.boundsInRoot(key))
        return LayoutRect(bounds.x, bounds.y, bounds.width, bounds.height)
    }

    /**
     * A built node with the height it reports to its parent.
     */
    private data class Built(val node: UiNode, val height: Float)
}
