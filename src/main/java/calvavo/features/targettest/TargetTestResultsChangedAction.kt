/*
 * Notifies the browser that its results changed each time the no-argument action runs.
 */
package calvavo.features.targettest

import kotlin.Unit

internal class TargetTestResultsChangedAction(
    private val browser: TargetTestTargetBrowser,
) : Function0<Unit> {
    override fun invoke() {
        browser.resultsChanged()
    }
}
