/*
 * Reads two shared counters at call time and reports them as a map with "rows" and "candidates"
 * entries.
 */
package calvavo.features.picker

import com.fs.starfarer.api.loading.WeaponSpecAPI
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

private class RowCountsSupplier(
    private val preparedCount: Ref.IntRef,
    private val upgradeExtractions: Ref.IntRef,
    private val reference: WeaponSpecAPI?
) : Function0<Map<String, Int>> {
    /**
     * One extraction is subtracted when a reference weapon is set, then floored at zero: 5
     * extractions with a reference give 4, and 0 stays 0.
     */
    override fun invoke(): Map<String, Int> = mapOf(
        "rows" to preparedCount.element,
        "candidates" to (upgradeExtractions.element - if (reference == null) 0 else 1).coerceAtLeast(0)
    )
}
