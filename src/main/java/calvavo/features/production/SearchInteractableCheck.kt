/*
 * Reports search as interactable only while the owner isn't retiring and the search port's own
 * canInteract check also passes.
 */
package calvavo.features.production

internal class SearchInteractableCheck(
    private val owner: ProductionOrderSurface<ProductionOrderUI.Mounted>,
    private val searchPort: ProductionOrderPageView.Port
) : () -> Boolean {
    override fun invoke(): Boolean = !owner.retiring && searchPort.canInteract.invoke()
}
