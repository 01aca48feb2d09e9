/*
 * Reports counter slots 0 and 1 as visitedNodes and fieldReads, using zero for both when the array
 * is null.
 */
package calvavo.features.picker

private class WingCarrierCounts(private val counts: IntArray?) : () -> Map<String, Int> {
    override fun invoke(): Map<String, Int> = mapOf(
        "visitedNodes" to (counts?.get(0) ?: 0),
        "fieldReads" to (counts?.get(1) ?: 0),
    )
}
