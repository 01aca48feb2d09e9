/*
 * Runs discovery over the given roots with the given settings and stores the returned result in
 * the shared holder, so a stats function holding the same reference can report it afterwards.
 */
package calvavo.features.production

import kotlin.jvm.internal.Ref

private class DiscoverRun(
    private val roots: List<Any>,
    private val fields: Boolean,
    private val limit: Int,
    private val maxDepth: Int,
    private val className: (Any) -> String,
    private val result: Ref.ObjectRef<ProductionOrderIntegration.Discovery?>,
) : () -> ProductionOrderIntegration.Discovery {
    override fun invoke(): ProductionOrderIntegration.Discovery =
        ProductionOrderIntegration.discoverImpl(roots, fields, limit, maxDepth, className).also { result.element = it }
}
