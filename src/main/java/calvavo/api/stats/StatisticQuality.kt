/*
 * Constant names must match the internal quality enum, because WeaponStatistic converts with
 * valueOf.
 */
package calvavo.api.stats

/** Reliability classification for one statistic value. */
enum class StatisticQuality {
    EXACT,
    DERIVED,
    CUSTOM_BEHAVIOR,
    UNAVAILABLE,
    ;
}
