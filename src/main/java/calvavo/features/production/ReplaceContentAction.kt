/*
 * Swaps old for next in the given hosts by forwarding all four captured values, including the
 * browse state, to ProductionOrderSourceView.replace on each invocation.
 */
package calvavo.features.production

/** Replaces the old content with the next one in the given hosts. */
internal class ReplaceContentAction(
    private val hosts: ProductionOrderSourceView.ContentHosts,
    private val old: ProductionOrderSourceView.Content,
    private val next: ProductionOrderSourceView.Content,
    private val browse: ProductionOrderSourceView.BrowseState
) : () -> Unit {
    override fun invoke() {
        ProductionOrderSourceView.replace(hosts, old, next, browse)
    }
}
