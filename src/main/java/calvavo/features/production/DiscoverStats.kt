/*
 * Reports discovery statistics as integer counters, reading the result from a holder that a
 * discovery run fills in.
 */
package calvavo.features.production

import kotlin.jvm.internal.Ref

private class DiscoverStats(
    private val result: Ref.ObjectRef<ProductionOrderIntegration.Discovery?>,
    private val roots: List<Any>,
    private val limit: Int,
    private val fields: Boolean,
) : () -> Map<String, Int> {
    override fun invoke(): Map<String, Int> {
        val discovery = result.element
        // Booleans become 1 or 0, and before any result is stored, visitedNodes and limitReached
        // both read 0.
        return mapOf(
            "visitedNodes" to (discovery?.visited ?: 0),
            "scanRoots" to roots.size,
            "nodeBudget" to limit,
            "fieldScan" to if (fields) 1 else 0,
            "limitReached" to if (discovery?.limitReached == true) 1 else 0,
        )
    }
}
