/*
 * Turns a PickerChromeGeometry, heading visibility and the scrolling regions into a record of how
 * the layout was degraded to fit. from() compares actual sizes against requested ones, then lists
 * the steps taken in a fixed order, ending with fail_closed when the results fall below their
 * minimum width.
 */
package calvavo.ui.layout

data class LayoutDegradationDecision(
    val availableWidth: Float,
    val railPresent: Boolean,
    val requestedColumns: Int,
    val actualColumns: Int,
    val columnsReduced: Boolean,
    val railWidthClamped: Boolean,
    val resultsWidthClamped: Boolean,
    val headingsHidden: Boolean,
    val scrollRegions: Set<String>,
    val steps: List<String>,
    val failureReason: String?,
) {
    val contentScrollRequired: Boolean get() = scrollRegions.isNotEmpty()

    companion object {
        fun from(
            geometry: PickerChromeGeometry,
            headingsVisible: Boolean,
            scrollRegions: Set<String>,
        ): LayoutDegradationDecision {
            val columnsReduced = geometry.columns < geometry.requestedColumns
            // Widths within 0.01 of the target are not treated as clamped.
            val railWidthClamped = geometry.railWidth != null &&
                geometry.requestedRailWidth != null &&
                geometry.railWidth + 0.01f < geometry.requestedRailWidth
            val resultsWidthClamped = geometry.resultsWidth + 0.01f < geometry.requestedResultsWidth
            // Failure is reported, not thrown: resultsWidth 199.995 against a minimum of 200
            // passes, while 199.9 fails.
            val failure = if (geometry.resultsWidth + 0.01f < geometry.minimumResultWidth) {
                "minimum_result_width_unavailable"
            } else {
                null
            }
            // The step order is fixed, so equal inputs give equal lists, and scroll regions are
            // sorted by name, so {b, a} yields scroll_a then scroll_b.
            val steps = buildList {
                if (columnsReduced) add("reduce_columns")
                if (railWidthClamped) add("clamp_rail_width")
                if (resultsWidthClamped) add("clamp_results_width")
                if (!headingsVisible) add("hide_optional_headings")
                scrollRegions.sorted().forEach { add("scroll_$it") }
                if (failure != null) add("fail_closed")
            }
            // railPresent depends on railWidth alone, so a rail without a requested width counts
            // as present but never clamped.
            return LayoutDegradationDecision(
                availableWidth = geometry.availableWidth,
                railPresent = geometry.railWidth != null,
                requestedColumns = geometry.requestedColumns,
                actualColumns = geometry.columns,
                columnsReduced = columnsReduced,
                railWidthClamped = railWidthClamped,
                resultsWidthClamped = resultsWidthClamped,
                headingsHidden = !headingsVisible,
                scrollRegions = scrollRegions.toSet(),
                steps = steps,
                failureReason = failure,
            )
        }
    }
}
