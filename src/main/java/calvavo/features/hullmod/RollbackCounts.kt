/*
 * Returns a fixed count map reporting zero under the "rollback" key.
 */
package calvavo.features.hullmod

internal object RollbackCounts : () -> Map<String, Int> {
    override fun invoke(): Map<String, Int> = mapOf("rollback" to 0)
}
