/*
 * No-argument callback that clears the target browser's filters.
 */
package calvavo.features.targettest

private class ClearFiltersAction(
    private val browser: TargetTestTargetBrowser,
) : () -> Unit {
    override fun invoke() {
        browser.clearFilters()
    }
}
