/*
 * Reports row window counters by name, with narrowed as fastPath 1 or 0.
 */
package calvavo.features.hullmod

import calvavo.features.hullmod.HullModMarkOverlay.RowWindow

internal class HullModVisibleRowsStats(private val window: RowWindow) : () -> Map<String, Int> {
    override fun invoke(): Map<String, Int> = mapOf(
        "rows" to window.totalRows,
        "candidates" to window.candidateRows,
        "fastPath" to if (window.narrowed) 1 else 0
    )
}
