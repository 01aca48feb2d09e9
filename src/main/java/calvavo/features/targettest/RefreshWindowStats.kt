/*
 * Reports counters for one refresh of the visible row window: how many filtered rows exist, how
 * many are shown and rebuilt, and how many were already visible before versus newly entered.
 */
package calvavo.features.targettest

import kotlin.math.max
import kotlin.math.min

private class RefreshWindowStats(
    private val previous: IntRange?,
    private val range: IntRange,
    private val filtered: List<TargetTestTargetCatalog.Entry>,
    private val browser: TargetTestTargetBrowser,
) : () -> Map<String, Int> {
    override fun invoke(): Map<String, Int> {
        // Overlap is the size of the intersection of the two inclusive ranges. For example,
        // previous 0..9 and range 5..14 give 5..9, so 5 overlap and 5 entered; disjoint ranges
        // clamp to 0.
        val overlap = if (previous == null || previous.isEmpty() || range.isEmpty()) 0 else {
            val start = max(previous.first, range.first)
            val end = min(previous.last, range.last)
            max(0, end - start + 1)
        }
        return mapOf(
            "filteredRows" to filtered.size,
            "visibleRows" to range.count(),
            "rebuiltRows" to range.count(),
            "overlapRows" to overlap,
            "enteredRows" to range.count() - overlap,
            "initial" to if (previous == null) 1 else 0,
            "kind" to browser.kind.ordinal,
        )
    }
}
