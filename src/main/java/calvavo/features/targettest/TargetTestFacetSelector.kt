/*
 * Toggles a facet when an option is picked. Option n maps to facets[n + 1], and afterwards the
 * browser is told its results changed so the list refreshes.
 */
package calvavo.features.targettest

import kotlin.Unit

internal class TargetTestFacetSelector(
    private val browser: TargetTestTargetBrowser,
    private val facets: List<String>,
) : Function1<Int, Unit> {
    override fun invoke(option: Int) {
        val selected = facets[option + 1]
        // Choosing the facet that is already active clears it.
        browser.facet = if (selected != browser.facet) selected else null
        browser.resultsChanged()
    }
}
