/*
 * Returns a closure yielding a fixed one-entry map with afterRebuild set to 1.
 */
package calvavo.features.hullmod

fun ResizeColumnsAfterRebuildMetrics(): () -> Map<String, Int> {
    return {
        mapOf("afterRebuild" to 1)
    }
}
