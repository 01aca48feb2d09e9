/*
 * Wraps one comparison row: the candidate row and the optional reference row become
 * WeaponStatistic snapshots, and the change and benefit come from the row's change part. The
 * benefit is mapped by constant name, so an internal benefit name that StatisticBenefit lacks
 * makes construction throw.
 */
package calvavo.api.stats

import calvavo.features.details.WeaponDetailComparison

/** Immutable API comparison result for one statistic. */
class WeaponStatisticDifference private constructor(
    row: WeaponDetailComparison.Row,
) {
    /** Statistic identifier of [detail]. */
    val id: String = row.detail.labelKey

    /** Candidate statistic snapshot. */
    val detail: WeaponStatistic = WeaponStatistic.from(row.detail)

    /** Reference statistic snapshot, or null when no reference row exists. */
    val reference: WeaponStatistic? = row.reference?.let(WeaponStatistic::from)

    /** Displayed numeric change, or null. */
    val change: Float? = row.change.changeValue

    /** Direction in which the change improves effectiveness. */
    val benefit: StatisticBenefit = StatisticBenefit.valueOf(row.change.benefit.name)

    internal companion object {
        fun from(row: WeaponDetailComparison.Row): WeaponStatisticDifference =
            WeaponStatisticDifference(row)
    }
}
