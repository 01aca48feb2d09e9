/*
 * Counts the visible source rows by passing the browser's state and sources to
 * SourceChoices.visibleRows, along with the catalog-wide entry id and the not-collapsed filter.
 */
package calvavo.features.targettest


import calvavo.sources.SourceChoices

internal class TargetTestVisibleRowsCount(
    private val browser: TargetTestTargetBrowser,
) : Function0<Int> {
    override fun invoke(): Int = SourceChoices.visibleRows(
        state = browser.state,
        sources = browser.sources,
        nodeId = "target-catalog",
        open = TargetTestNotCollapsedFilter,
    )
}
