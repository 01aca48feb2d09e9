/*
 * Returns a fixed count map reporting one under the "rollback" key.
 */
package calvavo.features.hullmod

internal object RollbackCountsFailed : () -> Map<String, Int> {
    override fun invoke(): Map<String, Int> = mapOf("rollback" to 1)
}
