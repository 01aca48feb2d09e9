/*
 * Pairs a section id with its rows, converted in order to WeaponStatistic and held as an
 * unmodifiable copy, so later edits to the passed list never show up here.
 */
package calvavo.api.stats

import calvavo.features.details.WeaponDetailRow

/** Ordered group of statistics for one information category. */
class WeaponStatisticSection private constructor(
    /** Stable RefitUI+ section identifier. */
    val id: String,
    rows: List<WeaponDetailRow>,
) {
    /** Statistics contained by this section. */
    val rows: List<WeaponStatistic> = rows.map(WeaponStatistic::from).immutable()

    internal companion object {
        fun from(id: String, rows: List<WeaponDetailRow>): WeaponStatisticSection =
            WeaponStatisticSection(id, rows)
    }
}
