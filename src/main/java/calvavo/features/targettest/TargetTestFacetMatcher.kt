/*
 * Tests a facet option: true when no facet is chosen, or when facets[option + 1] equals the chosen
 * facet, so option 0 compares against facets[1].
 */
package calvavo.features.targettest


internal class TargetTestFacetMatcher(
    private val browser: TargetTestTargetBrowser,
    private val facets: List<String>,
) : Function1<Int, Boolean> {
    override fun invoke(option: Int): Boolean = browser.facet == null || browser.facet == facets[option + 1]
}
