/*
 * Computes per-entry sizes along one layout axis from parallel lists indexed by entry, and returns
 * them in the same order. Three passes work on one mutable list: clamp the preferred sizes, scale
 * down any overflow, then grow weighted entries in rounds until the leftover is spent.
 */
package calvavo.ui.layout

import kotlin.math.min

object LayoutAxisAllocation {
    /**
     * Splits [budget] along one axis: starts from the preferred sizes clamped to their bounds,
     * shrinks proportionally towards the minimums when over budget, then hands out what is left
     * by weight until every weighted entry reaches its maximum or the budget is used up.
     */
    fun distribute(
        budget: Float,
        minimums: List<Float>,
        preferred: List<Float>,
        maximums: List<Float>,
        weights: List<Float>,
    ): List<Float> {
        require(budget.isFinite() && budget >= 0f)
        // Every list is read at minimums.indices, so each must be at least as long as minimums;
        // maximums may be infinite, and only NaN is rejected.
        require(
            minimums.indices.all {
                minimums[it].isFinite() &&
                    minimums[it] >= 0f &&
                    !maximums[it].isNaN() &&
                    maximums[it] >= minimums[it] &&
                    preferred[it].isFinite() &&
                    weights[it].isFinite() &&
                    weights[it] >= 0f
            },
        )
        // The 0.01 tolerance lets minimums that sum to the budget pass despite float rounding.
        require(minimums.sum() <= budget + 0.01f) {
            "axis_minimum_budget_unavailable"
        }
        val sizes = preferred
            .mapIndexed { index, value ->
                value.coerceIn(minimums[index], maximums[index])
            }
            .toMutableList()

        // Over budget: take the overflow from each entry in proportion to its room above the minimum.
        val overflow = sizes.sum() - budget
        if (overflow > 0f) {
            val reducibleCapacity = sizes.indices.sumOf {
                (sizes[it] - minimums[it]).toDouble()
            }.toFloat()
            if (reducibleCapacity > 0f) {
                // Example: budget 100, sizes 60 and 60, minimums 20: overflow 20, capacity 80, so
                // each loses 20*40/80=10, giving 50 and 50.
                sizes.indices.forEach { index ->
                    val reduction = min(overflow, reducibleCapacity) *
                        (sizes[index] - minimums[index]) / reducibleCapacity
                    sizes[index] -= reduction
                }
            }
        }

        // Spread the leftover by weight, repeating while some entries are still below their maximum.
        var remaining = (budget - sizes.sum()).coerceAtLeast(0f)
        var active = sizes.indices.filter {
            weights[it] > 0f && sizes[it] < maximums[it]
        }
        // Example: leftover 60, weights 1 and 3, second entry 10 below its maximum: the first
        // round grants 15 and 10, then the first entry alone takes the remaining 35.
        while (remaining > 0.001f && active.isNotEmpty()) {
            val totalWeight = active.sumOf { weights[it].toDouble() }.toFloat()
            var consumed = 0f
            active.forEach { index ->
                val allocation = remaining * weights[index] / totalWeight
                val available = maximums[index] - sizes[index]
                val grant = min(available, allocation)
                sizes[index] += grant
                consumed += grant
            }
            // Ends the loop when a round grants almost nothing, so float residue cannot keep it
            // spinning.
            if (consumed <= 0.0001f) break
            remaining = (remaining - consumed).coerceAtLeast(0f)
            active = active.filter { sizes[it] + 0.0001f < maximums[it] }
        }
        return sizes
    }
}
