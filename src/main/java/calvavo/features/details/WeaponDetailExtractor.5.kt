/*
 * Derives the numbers for weapon detail rows: ratios and periods from raw rates, non-negative
 * values from JSON fields, and rows that compare a current value with a base. Each helper returns
 * null instead of an unusable number. That null can be passed into liveSectionComparison, which
 * turns a missing current value into an unavailable row. Rows are built either through extractRow
 * or directly with WeaponDetailRow.
 */
package calvavo.features.details

import org.json.JSONObject

// This file shows part of the WeaponDetailExtractor object: the helpers that derive ratios, periods,
// JSON fields and comparison rows for the weapon detail view. The other parts of the object declare
// the members listed below, which this part calls:
//   private fun number(value: Float): String
//   fun displayKey(group: String, value: String)
//   fun extractRow(key: String, value: Any?, quality: DetailQuality = DetailQuality.EXACT, valueKey: String? = null): WeaponDetailRow
object WeaponDetailExtractor {

    // A row whose meaning is carried only by its value key, with an empty value.
    private fun extractSemanticRow(key: String, valueKey: String?): WeaponDetailRow {
        return extractRow(key, "", DetailQuality.EXACT, valueKey)
    }

    // A row for an enum-like value; the value key is looked up within the given group.
    private fun extractEnumRow(key: String, value: String?, group: String): WeaponDetailRow {
        // A null value also leaves the value key null, so displayKey is never called with null.
        return extractRow(key, value, DetailQuality.EXACT, value?.let { displayKey(group, it) })
    }

    private fun extractRatio(numerator: Float?, denominator: Float?): Float? {
        // Negative inputs are rejected here. A zero denominator is caught by the finite check
        // below: 3/0 gives infinity and 0/0 gives NaN, so both return null.
        if (numerator == null || denominator == null || numerator < 0f || denominator < 0f) {
            return null
        }
        return runCatching { numerator / denominator }
            .getOrNull()
            ?.takeIf { it.isFinite() && it >= 0f }
    }

    // Converts a positive per-second rate into a period; non-finite results are dropped.
    private fun extractPeriod(perSecond: Float?): Float? {
        if (perSecond == null) {
            return null
        }
        // A rate of 4 per second gives a period of 0.25. A rate that is zero, negative or NaN
        // fails the check and returns null.
        return perSecond.takeIf { it > 0f }
            ?.let { 1f / it }
            ?.takeIf { it.isFinite() }
    }

    // JSON fields must be finite and non-negative before they can be used.
    private fun extractField(json: JSONObject?, name: String): Float? {
        // A null object or a missing key yields null or NaN, and both end up as null.
        return runCatching { json?.optDouble(name, Double.NaN)?.toFloat() }
            .getOrNull()
            ?.takeIf { it.isFinite() && it >= 0f }
    }

    // Compares the current value against the base value; the relative and
    // absolute changes are kept only when they are finite.
    private fun liveSectionComparison(
        name: String,
        current: Float?,
        base: Float?,
        quality: DetailQuality,
        benefit: BenefitDirection,
        change: ChangeDisplay = ChangeDisplay.ABSOLUTE,
    ): WeaponDetailRow {
        // When there is no current value, the base and the requested quality are ignored and the
        // row shows a dash.
        if (current == null) {
            return WeaponDetailRow(
                name = name,
                value = "—",
                quality = DetailQuality.UNAVAILABLE,
            )
        }
        // Percent is a fraction, not a percentage: a current of 12 against a base of 10 gives 0.2.
        // A base of zero or below gives no percent.
        val percent = if (base == null || base <= 0f) {
            null
        } else {
            (current / base) - 1f
        }?.takeIf { it.isFinite() }
        // The delta needs only a non-null base, so a zero base still gives one: 12 against 0 gives
        // 12.
        val delta = base?.let { current - it }?.takeIf { it.isFinite() }
        return WeaponDetailRow(
            name = name,
            value = number(current),
            quality = quality,
            comparisonValue = base?.let { number(it) },
            percentChange = percent,
            absoluteChange = delta,
            changeDisplay = change,
            benefitDirection = benefit,
            sortValue = current,
        )
    }

    /**
     * Integer values are converted to Float. The row always uses exact quality, neutral benefit
     * and absolute change display.
     */
    private fun liveSectionComparison(name: String, current: Int?, base: Int?): WeaponDetailRow {
        return liveSectionComparison(
            name,
            current?.toFloat(),
            base?.toFloat(),
            DetailQuality.EXACT,
            BenefitDirection.NEUTRAL,
        )
    }
}
