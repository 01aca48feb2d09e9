package calvavo.features.hullmod

import kotlin.math.max
import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiEdges
import calvavo.api.ui.UiNode
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription
import calvavo.geometry.LayoutRect
import calvavo.ui.layout.UiGeometryCompilation

/**
 * Builds small UI node trees for the hull-mod sidebar, measures them with UiGeometryCompilation
 * and copies the measured bounds into LayoutRect values that callers position content with.
 */
object HullModSidebarLayout {
    internal data class TypeGrid(
        val cells: List<LayoutRect>,
        val height: Float,
    )

    internal fun types(
        width: Float,
        count: Int,
        height: Float,
        columnGap: Float,
        rowGap: Float,
    ): TypeGrid {
        require(count >= 0)
        require(listOf(width, height, columnGap, rowGap).all { it.isFinite() && it >= 0f })
        /**
         * Cells are paired into rows of two, so a count of 5 gives the rows [0,1], [2,3] and [4],
         * with the last row holding a single cell.
         */
        val rows = (0 until count).chunked(2).mapIndexed { rowIndex, indices ->
            val cells = indices.map { index ->
                UiNodes.spacer("type-$index", UiNodeStyle(preferredHeight = height))
            }
            UiNodes.grid(
                key = "type-row-$rowIndex",
                columns = 2,
                children = cells,
                style = UiNodeStyle(preferredHeight = height, gap = columnGap),
            )
        }
        val root = UiNodes.column(
            key = "hullmod-types",
            children = rows,
            style = UiNodeStyle(minWidth = height * 2f, gap = rowGap),
        )
        /**
         * Row heights plus the gaps between rows, with no gap when there are no rows. For example,
         * 3 rows of height 20 with rowGap 4 give 60 + 8 = 68.
         */
        val naturalHeight =
            (rows.size.toDouble() * height).toFloat() + rowGap * (rows.size - 1).coerceAtLeast(0)
        val plan = UiGeometryCompilation.measureBounds(UiTreeDescription(0L, root), width, naturalHeight)
        /**
         * Every key from "type-0" to "type-(count-1)" was added as a spacer above, so checkNotNull
         * throws only if measurement omits one of them.
         */
        val cells = (0 until count).map { index ->
            val bounds = checkNotNull(plan.boundsInRoot("type-$index"))
            LayoutRect(bounds.x, bounds.y, bounds.width, bounds.height)
        }
        /**
         * The reported height is the measured root height rather than naturalHeight.
         */
        return TypeGrid(cells = cells, height = plan.root.bounds.height)
    }

    /**
     * Returns the two direct children of the grid in key order, choice-0 then choice-1, each a
     * cell of the given height.
     */
    internal fun pair(width: Float, height: Float, gap: Float, count: Int = 2): List<LayoutRect> {
        val root = UiNodes.grid(
            key = "hullmod-pair",
            columns = count,
            children = (0 until count).map {
                UiNodes.spacer("choice-$it", UiNodeStyle(preferredHeight = height))
            },
            style = UiNodeStyle(minWidth = height * 2f, gap = gap),
        )
        val plan = UiGeometryCompilation.measureBounds(UiTreeDescription(0L, root), width, height)
        return plan.root.children.map { child ->
            LayoutRect(
                child.bounds.x,
                child.bounds.y,
                child.bounds.width,
                child.bounds.height,
            )
        }
    }

    /**
     * The result never exceeds standardRowHeight. For example, with standard 30, compactHeight 22
     * and normalReduction 4, compact mode gives 22 and normal mode gives max(22, 26) = 26.
     */
    fun typeButtonRowHeight(
        standardRowHeight: Float,
        compact: Boolean,
        compactHeight: Float,
        normalReduction: Float,
    ): Float = if (compact) {
        minOf(standardRowHeight, compactHeight)
    } else {
        max(compactHeight, standardRowHeight - normalReduction).coerceAtMost(standardRowHeight)
    }

    fun measure(
        width: Float,
        height: Float,
        typeHeight: Float,
        rowHeight: Float,
        groupHeight: Float,
        headingHeight: Float,
        hintHeight: Float,
        sectionGap: Float,
        contentGap: Float,
        minimumTypeHeight: Float,
        minimumSourceRatio: Float,
    ): HullModSidebarBounds {
        require(height.isFinite() && height >= 0f)
        // The first pass uses the requested typeHeight and is kept unless the source search row
        // starts too low.
        var (bounds, geometry) = arrange(
            headingHeight, sectionGap, rowHeight, groupHeight,
            contentGap, hintHeight, height, width, typeHeight,
        )
        // Shrink the type area by however far the source region starts below its allowed top.
        val sourceTop = bounds.getValue("sourceSearch").y
        // For example, height 600 and minimumSourceRatio 0.4 give a limit of 360. A sourceSearch
        // top at 400 then gives a deficit of 40, which cuts a typeHeight of 120 down to 80,
        // floored at minimumTypeHeight.
        val sourceLimit = height * (1f - minimumSourceRatio)
        val deficit = (sourceTop - sourceLimit).coerceAtLeast(0f)
        val resolvedTypeHeight = (typeHeight - deficit).coerceAtLeast(minimumTypeHeight)
        if (deficit > 0f) {
            val resolved = arrange(
                headingHeight, sectionGap, rowHeight, groupHeight,
                contentGap, hintHeight, height, width, resolvedTypeHeight,
            )
            bounds = resolved.first
            geometry = resolved.second
        }
        val source = bounds.getValue("source")
        // This is rechecked after the second pass because the minimumTypeHeight floor can leave
        // part of the deficit unresolved. The 0.01 tolerance absorbs float rounding in the
        // measured positions.
        val sourceFits = bounds.getValue("sourceSearch").y <= height * (1f - minimumSourceRatio) + 0.01f &&
            source.y + source.height <= height + 0.01f &&
            source.height >= rowHeight
        // The compiled geometry is passed on only when the source section fits; otherwise null is
        // retained.
        return HullModSidebarBounds(
            typeHeight = resolvedTypeHeight,
            sourceRegionTop = bounds.getValue("sourceSearch").y,
            sourceTop = source.y,
            sourceHeight = source.height,
            fits = sourceFits,
            nodes = bounds,
        ).retainGeometry(if (sourceFits) geometry else null)
    }

    /**
     * Builds one section of the sidebar column, with its gap to the next section applied as a
     * bottom margin.
     */
    private fun arrangeLeaf(
        key: String,
        height: Float,
        marginBottom: Float = 0f,
        flexible: Boolean = false,
    ): UiNode {
        // A flexible leaf is floored at its height and grows to absorb any leftover column space.
        // Fixed leaves only prefer their height.
        val style = UiNodeStyle(
            minHeight = if (flexible) height else 0f,
            preferredHeight = height,
            grow = if (flexible) 1f else 0f,
            margin = UiEdges(bottom = marginBottom),
        )
        // A zero-height fixed section becomes a plain spacer, so no external content slot is
        // created for it.
        return if (height == 0f && !flexible) {
            UiNodes.spacer(key, style)
        } else {
            UiNodes.external(key, key, 0L, UiContentMode.PREPARED, style)
        }
    }

    private fun arrange(
        headingHeight: Float,
        sectionGap: Float,
        rowHeight: Float,
        groupHeight: Float,
        contentGap: Float,
        hintHeight: Float,
        height: Float,
        width: Float,
        typeHeight: Float,
    ): Pair<Map<String, LayoutRect>, UiGeometryCompilation?> {
        // The order is fixed from top to bottom. Item sections are separated by sectionGap and
        // source sections by contentGap, while the flexible "source" comes last with no margin.
        val sequence = listOf(
            arrangeLeaf("typeHeading", headingHeight),
            arrangeLeaf("types", typeHeight, sectionGap),
            arrangeLeaf("search", rowHeight, sectionGap),
            arrangeLeaf("groupActions", rowHeight, sectionGap),
            arrangeLeaf("itemGroups", groupHeight, sectionGap),
            arrangeLeaf("modes", rowHeight, contentGap),
            arrangeLeaf("sourceSearch", rowHeight, contentGap),
            arrangeLeaf("sourceTabs", rowHeight, contentGap),
            arrangeLeaf("sourceHint", hintHeight, contentGap),
            arrangeLeaf("source", rowHeight, flexible = true),
        )
        // The natural height is the sum of all preferred heights plus all bottom margins, which is
        // the height the column needs before "source" grows.
        val naturalHeight = sequence.sumOf { it.style.preferredHeight.toDouble() }.toFloat() +
            sequence.sumOf { it.style.margin.bottom.toDouble() }.toFloat()
        val description = UiTreeDescription(0L, UiNodes.column("hullmodSidebar", sequence))
        // The budget is never smaller than the natural height, so overflow shows up as positions
        // beyond height, which measure then detects.
        val effectiveHeight = max(height, naturalHeight)
        // Full compilation runs only with a positive width and height. Otherwise the bounds come
        // from measureBounds and no geometry is returned.
        val compiledGeometry = if (width > 0f && effectiveHeight > 0f) {
            UiGeometryCompilation.compile(description, UiBudget(0f, 0f, width, effectiveHeight))
        } else {
            null
        }
        val plan = compiledGeometry?.plan
            ?: UiGeometryCompilation.measureBounds(description, width, effectiveHeight)
        // Bounds are keyed by node key, and every key in the sequence is distinct.
        val bounds = plan.root.children.associate { child ->
            child.node.key to LayoutRect(
                child.bounds.x,
                child.bounds.y,
                child.bounds.width,
                child.bounds.height,
            )
        }
        return bounds to compiledGeometry
    }

}
