/*
 * Unit callback that applies the committed table viewport each time it runs.
 */
package calvavo.features.production

internal class ProductionOrderUIAttachApplyViewport(
    private val committedViewport: ProductionOrderTableViewport
) : () -> Unit {
    override fun invoke() {
        committedViewport.apply()
    }
}
