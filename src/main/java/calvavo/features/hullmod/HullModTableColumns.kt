/*
 * Splits a table row's width among three or four hull-mod columns. contentWidth removes the gaps
 * between columns. profile picks ratios and minimum widths by column count, and withHeaderMinimums
 * raises those minimums to measured header widths. allocate then turns a total and a profile into
 * widths that sum to the total.
 */
package calvavo.features.hullmod

import kotlin.jvm.internal.Ref
import kotlin.math.max

internal object HullModTableColumns {
    private val profiles = mapOf(
        3 to HullModColumnProfile(
            ratios = floatArrayOf(0.6f, 0.25f, 0.15f),
            minimums = floatArrayOf(230f, 100f, 55f),
        ),
        4 to HullModColumnProfile(
            ratios = floatArrayOf(0.46f, 0.2f, 0.12f, 0.22f),
            minimums = floatArrayOf(180f, 85f, 55f, 85f),
        ),
    )

    /**
     * Gaps sit only between columns, so n columns lose n-1 gaps, and zero or fewer columns
     * subtract nothing.
     */
    fun contentWidth(
        rowSpan: Float,
        columnGap: Float,
        columns: Int,
    ) = rowSpan - columnGap * (columns - 1).coerceAtLeast(0)

    /**
     * Returns null for any count other than 3 or 4.
     */
    fun profile(count: Int) = profiles[count]

    fun withHeaderMinimums(
        profile: HullModColumnProfile,
        measured: List<Float>,
    ): HullModColumnProfile {
        // Measured widths must match the column count and be finite and non-negative; each minimum
        // becomes the larger of the two.
        require(measured.size == profile.minimums.size && measured.all { it.isFinite() && it >= 0f })
        return profile.copy(
            minimums = measured.indices.map { max(profile.minimums[it], measured[it]) }.toFloatArray(),
        )
    }

    fun allocate(
        total: Float,
        profile: HullModColumnProfile,
    ): FloatArray {
        val widths = profile.ratios.indices.map { index ->
            max(total * profile.ratios[index], profile.minimums[index])
        }.toFloatArray()
        // Example: 4-column profile, total 420. Ratios give 193.2, 84, 50.4 and 92.4, and minimums
        // lift the middle two to 85 and 55, for a sum of 425.6 and an excess of 5.6. Rooms of 13.2
        // and 7.4 (shrinkable 20.6) take about 3.59 and 2.01 off, giving 189.6, 85, 55 and 90.4.
        val excess = widths.sum() - total
        if (excess > 0f) {
            // Shrink each column in proportion to its room above its minimum.
            val shrinkable = widths.indices.sumOf {
                max(0f, widths[it] - profile.minimums[it]).toDouble()
            }.toFloat()
            if (shrinkable > 0f) {
                for (index in widths.indices) {
                    val room = max(0f, widths[index] - profile.minimums[index])
                    widths[index] -= excess * (room / shrinkable)
                }
            }
        }
        // The last column absorbs any remaining difference to the total.
        widths[widths.lastIndex] += total - widths.sum()
        return widths
    }

    /**
     * Column widths for a row span: the gaps are taken off and the rest allocated by the profile.
     * Throws "hullmod_column_budget_unavailable" unless the content width exceeds the minimums.
     */
    fun widths(profile: HullModColumnProfile, rowSpan: Float, columnGap: Float): FloatArray {
        val widths = Ref.ObjectRef<FloatArray>()
        ResizeColumnsWidthBudget(rowSpan, 0f, columnGap, profile, widths)(0f)
        return widths.element
    }
}
