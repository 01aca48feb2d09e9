/*
 * Forwards each call to browser.resultsChanged, for use wherever a no-argument callback is
 * required.
 */
package calvavo.features.targettest

import kotlin.Unit

internal class TargetTestResultsChangedCallback(
    private val browser: TargetTestTargetBrowser,
) : Function0<Unit> {
    override fun invoke() {
        browser.resultsChanged()
    }
}
