/*
 * Splits a width into column widths: by weight over per-column minimums, by weight alone, or by
 * removing a fixed gap from given tracks. The weighted splitters give the last column whatever the
 * earlier ones left.
 */
package calvavo.ui.layout

object TableLayout {
    const val nativeColumnGap = 3f

    fun nativeColumns(tracks: List<Float>): List<Float> {
        require(tracks.isNotEmpty() && tracks.all { it.isFinite() && it > 0f })
        // Every track but the last loses nativeColumnGap. For example, [10, 2] becomes [7, 2], and
        // [3, 5] fails because 3 - 3 is not positive.
        return tracks.mapIndexed { index, width ->
            val visible = width - if (index < tracks.lastIndex) nativeColumnGap else 0f
            require(visible > 0f) { "native_table_column_budget_unavailable" }
            visible
        }
    }

    fun fittedColumns(contentWidth: Float, weights: List<Float>, minimums: List<Float>): List<Float>? {
        if (!contentWidth.isFinite() || contentWidth <= 0f || weights.size != minimums.size) return null
        if (!minimums.all { it.isFinite() && it >= 0f } || minimums.sum() > contentWidth) return null
        val available = contentWidth - minimums.sum()
        // Leftover space is shared by clamped weights, or evenly if all are zero. For example,
        // width 100, minimums [10, 10] and weights [1, 3] give [30, 70].
        if (available == 0f) return minimums
        val positiveWeights = weights.map { it.coerceAtLeast(0f) }
        val weightSum = positiveWeights.sum()
        var used = 0f
        return minimums.indices.map { index ->
            if (index == minimums.lastIndex) {
                contentWidth - used
            } else {
                val share = if (weightSum > 0f) positiveWeights[index] / weightSum else 1f / minimums.size
                (minimums[index] + available * share).also { used += it }
            }
        }
    }

    fun columns(contentWidth: Float, weights: List<Float>): List<Float> {
        if (weights.isEmpty()) return emptyList()
        // Floors of 1 for the width and 0.01 per column can make the sum exceed contentWidth. For
        // example, width 90 and weights [1, 2] give [30, 60].
        val safeWidth = contentWidth.coerceAtLeast(1f)
        val positiveWeights = weights.map { it.coerceAtLeast(0f) }
        val weightSum = positiveWeights.sum()
        var used = 0f
        return positiveWeights.mapIndexed { index, weight ->
            if (index == positiveWeights.lastIndex) {
                (safeWidth - used).coerceAtLeast(0.01f)
            } else {
                (safeWidth * (if (weightSum > 0f) weight / weightSum else 1f / weights.size))
                    .coerceAtLeast(0.01f)
                    .also { used += it }
            }
        }
    }
}
