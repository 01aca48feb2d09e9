/*
 * Marks the browser closed when run; it serves as the close button's action.
 */
package calvavo.features.targettest

import kotlin.Unit

internal class TargetTestCloseAction(
    private val browser: TargetTestTargetBrowser,
) : Function0<Unit> {
    override fun invoke() {
        browser.closed = true
    }
}
