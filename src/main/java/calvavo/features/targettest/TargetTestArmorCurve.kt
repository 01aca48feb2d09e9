/*
 * Builds a DPS-against-armor curve by scaling a theory value's DPS by its armor defense response
 * at each sampled armor level.
 */
package calvavo.features.targettest

internal object TargetTestArmorCurve {
    /** Samples every whole percent of the maximum armor plus the exact
     * minimum-fraction point, skipping points without a finite DPS. */
    fun points(value: TargetTestTheory.Values?, maximum: Float, minimumFraction: Float): List<TargetTestDpsSeries.Point> {
        val dps = value?.dps
        // Any missing, non-finite or out-of-range input gives an empty curve rather than a partial
        // one.
        if (value == null || dps == null || !dps.isFinite() || dps < 0.0 || !maximum.isFinite() ||
            maximum <= 0f || !minimumFraction.isFinite() || minimumFraction !in 0f..1f
        ) return emptyList()
        // distinct drops the extra point when the fraction is a whole percent such as 0.25,
        // leaving 101 points instead of 102.
        val coordinates = (0..100).map(Int::toFloat) + (minimumFraction * 100f)
        return coordinates.distinct().sorted().mapNotNull { percent ->
            val pointArmor = maximum * percent / 100f
            val response = value.armorDefense(pointArmor, maximum, minimumFraction)
            val total = response.total ?: return@mapNotNull null
            (total * dps).takeIf { it.isFinite() }?.let { TargetTestDpsSeries.Point(percent, it) }
        }
    }
}
