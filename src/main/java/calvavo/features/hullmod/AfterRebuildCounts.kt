/*
 * Returns a fixed count map reporting zero under the "afterRebuild" key.
 */
package calvavo.features.hullmod

internal object AfterRebuildCounts : () -> Map<String, Int> {
    override fun invoke(): Map<String, Int> = mapOf("afterRebuild" to 0)
}
