/*
 * Reads one WeaponDetailRow's fields into read-only properties when it is built, and holds no
 * reference to the row afterwards. WeaponStatisticSection and WeaponStatisticDifference create
 * instances through the internal factory. The quality is converted by constant name, so an
 * internal quality that has no StatisticQuality of the same name makes construction throw
 * IllegalArgumentException.
 */
package calvavo.api.stats

import calvavo.features.details.WeaponDetailRow

/** Immutable API value for one displayed weapon or module statistic. */
class WeaponStatistic private constructor(
    row: WeaponDetailRow,
) {
    /** Stable RefitUI+ statistic identifier. */
    val id: String = row.labelKey

    /** Numeric value, or null when this row is textual. */
    val value: Float? = row.numericValue

    /** Localization key for textual values; null for numeric values. */
    val semanticId: String? = row.valueKey

    /** Complete player-facing value text for this statistic. */
    val text: String = row.value

    /** Reliability classification for this statistic. */
    val quality: StatisticQuality = StatisticQuality.valueOf(row.quality.name)

    /** Displayed numeric change compared with a reference snapshot. */
    val change: Float? = row.changeValue

    /** Ratio compared with a reference snapshot. */
    val changeRatio: Float? = row.changeRatio

    internal companion object {
        /**
         * Internal, so code outside the module cannot build instances from rows.
         */
        fun from(row: WeaponDetailRow): WeaponStatistic = WeaponStatistic(row)
    }
}
