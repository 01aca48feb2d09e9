/*
 * Constant names must match the internal benefit enum, because conversion uses valueOf.
 */
package calvavo.api.stats

/** Direction in which a delta improves weapon effectiveness. */
enum class StatisticBenefit {
    HIGHER,
    LOWER,
    NEUTRAL,
    ;
}
