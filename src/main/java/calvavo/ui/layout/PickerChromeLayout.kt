/*
 * Fits a grid of result columns and an optional side rail into a width limit. measure drops
 * columns until the desired width fits, narrows the rail, then caps the results width.
 * measureWithMinimumResults re-runs measure with wider columns, and requireUsable rejects geometry
 * that LayoutDegradationDecision marks as failing.
 */
package calvavo.ui.layout

import kotlin.math.max

internal object PickerChromeLayout {
    /**
     * Never narrower than two row heights, so short labels still get a button of that size.
     */
    fun actionButtonWidth(
        textWidth: Float,
        rowHeight: Float,
        reservedWidth: Float,
    ): Float = maxOf(rowHeight * 2f, textWidth + reservedWidth)

    /**
     * Takes the larger of the overflow past the native list width and the overflow, offset by
     * contentLeft, past the inner width.
     */
    fun requiredExtraWidth(
        fullWidth: Float,
        nativeListWidth: Float,
        contentLeft: Float,
        innerWidth: Float,
    ): Float = maxOf(
        fullWidth - nativeListWidth,
        contentLeft + fullWidth - innerWidth,
    )

    fun resolveColumns(
        twoColumns: Boolean,
        forceSingle: Boolean,
    ): Int = if (twoColumns && !forceSingle) 2 else 1

    fun measure(
        columnWidth: Float,
        requestedColumns: Int,
        gap: Float,
        rail: OptionalRail,
        constraints: LayoutConstraints = LayoutConstraints(),
    ): PickerChromeGeometry {
        val boundary = constraints.normalized()
        val maxWidth = boundary.maxWidth
        val base = columnWidth.coerceAtLeast(1f)
        val spacing = gap.coerceAtLeast(0f)
        var columns = requestedColumns.coerceAtLeast(1)
        val preferredRailWidth = rail.width.coerceAtLeast(1f)
        // Example: column 100, gap 10, visible rail 80, limit 300, three columns requested; three
        // need 410, two need exactly 300, so two are kept. At least one column always remains.
        if (maxWidth.isFinite()) {
            while (
                columns > 1 &&
                measureDesiredWidth(base, spacing, rail, preferredRailWidth, columns) > maxWidth
            ) {
                columns--
            }
        }
        val railWidth = rail.takeIf { it.visible }?.let {
            if (!maxWidth.isFinite()) {
                preferredRailWidth
            } else {
                // Leaves room for the gap plus one unit of results, but never goes below one.
                preferredRailWidth.coerceAtMost((maxWidth - spacing - 1f).coerceAtLeast(1f))
            }
        } ?: 0f
        val railSpace = if (rail.visible) railWidth + spacing else 0f
        val maximumResultsWidth = if (maxWidth.isFinite()) {
            (maxWidth - railSpace).coerceAtLeast(1f)
        } else {
            Float.POSITIVE_INFINITY
        }
        // In the example, 2×100+10 = 210, and the cap is 300-90 = 210, so the results fill the
        // remainder.
        val preferredResultsWidth = base * columns + spacing * (columns - 1)
        val resultsWidth = minOf(preferredResultsWidth, maximumResultsWidth)
        val resultsX = when {
            rail.visible && rail.side == RailSide.LEFT -> railSpace
            else -> 0f
        }
        // A right-side rail follows the results and the gap; a hidden rail gets a null position
        // and width.
        val railX = when {
            !rail.visible -> null
            rail.side == RailSide.LEFT -> 0f
            else -> resultsX + resultsWidth + spacing
        }
        return PickerChromeGeometry(
            columns = columns,
            resultsX = resultsX,
            resultsWidth = resultsWidth,
            railX = railX,
            railWidth = rail.takeIf { it.visible }?.let { railWidth },
            fullWidth = resultsWidth + railSpace,
            requestedRailWidth = rail.takeIf { it.visible }?.let { preferredRailWidth },
            requestedColumns = requestedColumns.coerceAtLeast(1),
            minimumResultWidth = base,
            requestedResultsWidth = preferredResultsWidth,
            availableWidth = maxWidth,
        )
    }

    /**
     * Returns the first measurement when it already meets minimumResultsWidth; otherwise widens
     * the columns while keeping the fitted column count.
     */
    fun measureWithMinimumResults(
        columnWidth: Float,
        requestedColumns: Int,
        gap: Float,
        rail: OptionalRail,
        constraints: LayoutConstraints,
        minimumResultsWidth: Float,
    ): PickerChromeGeometry {
        var measured = measure(columnWidth, requestedColumns, gap, rail, constraints)
        if (measured.resultsWidth >= minimumResultsWidth) return measured

        val columns = measured.columns
        val horizontalGap = gap.coerceAtLeast(0f)
        // Per-column width so that columns plus gaps reach the minimum: 250 across two columns
        // with gap 10 gives 120.
        val requiredColumnWidth = (
            minimumResultsWidth - horizontalGap * (columns - 1)
        ) / columns
        measured = measure(
            columnWidth = max(columnWidth, requiredColumnWidth),
            requestedColumns = columns,
            gap = gap,
            rail = rail,
            constraints = constraints,
        )
        // A single short column is widened to the whole minimum, though the width limit can still
        // cap it.
        if (measured.resultsWidth < minimumResultsWidth && measured.columns == 1) {
            measured = measure(
                columnWidth = max(columnWidth, minimumResultsWidth),
                requestedColumns = 1,
                gap = gap,
                rail = rail,
                constraints = constraints,
            )
        }
        return measured
    }

    /**
     * Throws IllegalArgumentException with the reason's text when the decision reports a failure.
     */
    fun requireUsable(geometry: PickerChromeGeometry) {
        val decision = LayoutDegradationDecision.from(geometry, true, emptySet())
        decision.failureReason?.let { reason ->
            throw IllegalArgumentException(reason.toString())
        }
    }

    /**
     * Same formula as the preferred results width in measure, plus the rail and gap when the rail
     * is visible.
     */
    private fun measureDesiredWidth(
        base: Float,
        gap: Float,
        rail: OptionalRail,
        railWidth: Float,
        columns: Int,
    ): Float = base * columns + gap * (columns - 1) +
        if (rail.visible) railWidth + gap else 0f
}
