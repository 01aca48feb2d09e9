/*
 * Boolean callback reporting whether the prepared page tree accepts input.
 */
package calvavo.features.production

internal class ProductionOrderUIAttachAcceptsInput(
    private val page: ProductionOrderPageView.Prepared
) : () -> Boolean {
    override fun invoke(): Boolean = page.tree.acceptsInput()
}
