/*
 * Builds a count map from the shared presentation reference and the source tag snapshot.
 */
package calvavo.features.production

import kotlin.jvm.internal.Ref

internal class ProductionOrderUIAttachCounts(
    private val observedPresentation: Ref.ObjectRef<ProductionOrderSourceTags.PresentationLease?>,
    private val sources: ProductionOrderSourceTags.Snapshot
) : () -> Map<String, Int> {
    override fun invoke(): Map<String, Int> {
        // The reference is read at call time, so visited nodes and node budget stay 0 until a
        // presentation lease has been stored.
        val presentation = observedPresentation.element
        return mapOf(
            "visitedNodes" to (presentation?.visitedNodes ?: 0),
            "nodeBudget" to (presentation?.nodeBudget ?: 0),
            "sourceRows" to sources.totalTags
        )
    }
}
