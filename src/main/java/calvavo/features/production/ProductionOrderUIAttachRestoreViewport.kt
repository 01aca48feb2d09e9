/*
 * Unit callback that restores the committed table viewport each time it runs.
 */
package calvavo.features.production

internal class ProductionOrderUIAttachRestoreViewport(
    private val committedViewport: ProductionOrderTableViewport
) : () -> Unit {
    override fun invoke() {
        committedViewport.restore()
    }
}
