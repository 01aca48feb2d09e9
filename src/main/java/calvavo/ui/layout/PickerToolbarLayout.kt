/*
 * Lays picker toolbar rows out as one full-width column. Each row becomes a fixed-height external
 * node, wrapped in padding that narrows results-span rows to the results strip. The tree is
 * compiled against the full width and the summed row height. Each row's bounds are then shifted by
 * the given left and top offsets.
 */
package calvavo.ui.layout

import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiEdges
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription
import calvavo.geometry.LayoutRect

object PickerToolbarLayout {
    fun measure(
        spec: PickerLayoutSpec,
        chrome: PickerChromeGeometry,
        left: Float,
        top: Float,
        heights: Map<PickerSlot, Float>,
        gap: Float = 0f
    ): PickerToolbarGeometry {
        var naturalHeight = 0f
        val children = spec.toolbarRows.mapIndexed { index, (slot, span) ->
            if (index > 0) naturalHeight += gap.coerceAtLeast(0f)
            // A missing height throws, and heights below 1 are raised to 1.
            val height = (heights[slot] ?: throw IllegalArgumentException("Missing toolbar row height $slot"))
                .coerceAtLeast(1f)
            naturalHeight += height
            // This left shadows the offset parameter and is padding inside the toolbar. The right
            // padding takes what remains, so left, visible width and right sum to fullWidth.
            val left = if (span == ToolbarSpan.RESULTS) chrome.resultsX else 0f
            val visible = if (span == ToolbarSpan.RESULTS) chrome.resultsWidth else chrome.fullWidth
            UiNodes.padding(
                "picker.toolbar.${slot.name}.span",
                UiNodes.external(
                    "picker.toolbar.${slot.name}",
                    "picker.toolbar.${slot.name}",
                    0L,
                    UiContentMode.PREPARED,
                    UiNodeStyle(preferredHeight = height, minHeight = height, maxHeight = height)
                ),
                UiEdges(left = left, right = chrome.fullWidth - (left + visible)),
                UiNodeStyle(preferredHeight = height, minHeight = height, maxHeight = height)
            )
        }
        val description = UiTreeDescription(
            0L,
            UiNodes.column(
                "picker.toolbar",
                children,
                UiNodeStyle(gap = gap.coerceAtLeast(0f))
            )
        )
        // Compiles only when both width and height are positive. Otherwise measureBounds supplies
        // the plan, and a null compilation is retained.
        val compilation = if (chrome.fullWidth > 0f && naturalHeight > 0f) {
            UiGeometryCompilation.compile(
                description,
                UiBudget(0f, 0f, chrome.fullWidth, naturalHeight)
            )
        } else null
        val plan = compilation?.plan ?: UiGeometryCompilation.measureBounds(description, chrome.fullWidth, naturalHeight)
        val rows = LinkedHashMap<PickerSlot, LayoutRect>()
        spec.toolbarRows.forEach { (slot, _) ->
            val rect = checkNotNull(plan.boundsInRoot("picker.toolbar.${slot.name}"))
            rows[slot] = LayoutRect(left + rect.x, top + rect.y, rect.width, rect.height)
        }
        // firstResultsRowTop is the top of the first results-span row, or null when there is no
        // such row.
        val firstResultsRow = spec.toolbarRows.firstOrNull { it.second == ToolbarSpan.RESULTS }?.first
        return PickerToolbarGeometry(
            bounds = LayoutRect(left, top, chrome.fullWidth, plan.root.bounds.height),
            rows = rows,
            firstResultsRowTop = firstResultsRow?.let { rows.getValue(it).y }
        ).also { it.retainGeometry(compilation) }
    }
}
