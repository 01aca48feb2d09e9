/*
 * No-argument callback that tells the target browser its results changed.
 */
package calvavo.features.targettest

private class ResultsChangedAction(
    private val browser: TargetTestTargetBrowser,
) : () -> Unit {
    override fun invoke() {
        browser.resultsChanged()
    }
}
