/*
 * Adapts the search port's content-active query into a no-argument Boolean function.
 */
package calvavo.features.production

internal class SearchPortContentActive(
    private val searchPort: ProductionOrderPageView.Port
) : () -> Boolean {
    override fun invoke(): Boolean = searchPort.isContentActive
}
