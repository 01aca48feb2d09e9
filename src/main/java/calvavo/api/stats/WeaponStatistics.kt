package calvavo.api.stats

import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import calvavo.features.details.WeaponDetailComparison
import calvavo.features.details.WeaponDetailExtractor

/**
 * Weapon-statistics interface of RefitUI+.
 *
 * Returned lists are unmodifiable copies.
 *
 * @see WeaponStatisticsSnapshot
 * @see WeaponStatisticDifference
 */
object WeaponStatistics {
    /** Current API version. */
    @JvmStatic
    fun getApiVersion(): Int = 1

    /** Reads the RefitUI+ weapon statistic snapshot. */
    @JvmStatic
    fun read(spec: WeaponSpecAPI): WeaponStatisticsSnapshot =
        WeaponStatisticsSnapshot.from(WeaponDetailExtractor.extract(spec))

    /** Reads the statistic snapshot of an installed weapon. */
    @JvmStatic
    fun readInstalled(weapon: WeaponAPI): WeaponStatisticsSnapshot =
        WeaponStatisticsSnapshot.from(WeaponDetailExtractor.extract(weapon.spec, weapon))

    /** Compares [detail] against [reference]. */
    @JvmStatic
    fun compare(
        detail: WeaponStatisticsSnapshot,
        reference: WeaponStatisticsSnapshot,
    ): List<WeaponStatisticDifference> =
        WeaponDetailComparison.compare(detail.source, reference.source)
            ?.rows
            .orEmpty()
            .map(WeaponStatisticDifference::from)
            .immutable()
}
