/*
 * Counts visible source rows by passing the browser's state and sources, the catalog key and
 * NotCollapsedFilter to SourceChoices.visibleRows. The count is recomputed on every call.
 */
package calvavo.features.targettest

import calvavo.sources.SourceChoices

internal class VisibleRowsCounter(
    private val browser: TargetTestWeaponBrowser
) : Function0<Int> {
    override fun invoke(): Int {
        return SourceChoices.visibleRows(
            browser.state,
            browser.sources,
            "target-test-catalog",
            NotCollapsedFilter
        )
    }
}
