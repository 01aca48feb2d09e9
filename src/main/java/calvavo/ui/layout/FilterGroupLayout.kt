/*
 * Sizes filter groups to one shared track, with a single label width for all group titles and a
 * single minimum cell width for all options. Column count is delegated to LayoutGrid.
 */
package calvavo.ui.layout

object FilterGroupLayout {
    data class Track(val labelWidth: Float, val cellMinimum: Float)

    fun sharedTrack(
        groups: List<List<String>>,
        titles: List<String>,
        rowHeight: Float,
        measureText: (String) -> Float,
        measureTitle: (String) -> Float,
    ): Track {
        /**
         * Every group needs a matching title and at least one label, so the maxOf call below never
         * sees an empty list.
         */
        require(groups.isNotEmpty() && groups.size == titles.size && groups.all { it.isNotEmpty() })
        require(rowHeight.isFinite() && rowHeight > 0f)
        fun checked(value: Float): Float {
            require(value.isFinite() && value >= 0f) { "filter_track_metric_invalid" }
            return value
        }
        return Track(
            labelWidth = titles.distinct().maxOf { checked(measureTitle(it)) },
            cellMinimum = minimumWidth(groups.flatten().distinct(), rowHeight) { checked(measureText(it)) },
        )
    }

    /**
     * A cell is the wider of two row heights and the widest label plus the reserved button width;
     * an empty list falls back to two row heights.
     */
    fun minimumWidth(labels: List<String>, rowHeight: Float, measureText: (String) -> Float): Float =
        maxOf(
            rowHeight * 2f,
            labels.maxOfOrNull { measureText(it) + LayoutDefinitions.buttonLabelReservedWidth } ?: rowHeight * 2f,
        )

    fun capacity(width: Float, minimum: Float, gap: Float): Int =
        LayoutGrid.capacity(width, minimum, gap)
}
