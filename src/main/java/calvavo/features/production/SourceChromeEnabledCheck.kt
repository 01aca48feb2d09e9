/*
 * Enables source chrome only while the owner isn't retiring and the page's tree accepts input.
 */
package calvavo.features.production

internal class SourceChromeEnabledCheck(
    private val owner: ProductionOrderSurface<ProductionOrderUI.Mounted>,
    private val page: ProductionOrderPageView.Prepared
) : () -> Boolean {
    override fun invoke(): Boolean = !owner.retiring && page.tree.acceptsInput()
}
