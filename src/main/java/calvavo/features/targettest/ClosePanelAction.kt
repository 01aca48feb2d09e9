/*
 * Cancels inputs on the browser's current panel, if one exists.
 */
package calvavo.features.targettest

import calvavo.game.ui.NativePanelTree

internal class ClosePanelAction(
    private val browser: TargetTestTargetBrowser,
) : () -> Unit {
    override fun invoke() {
            try {
                browser.panel?.let(NativePanelTree::cancelInputs)
            } finally {
                // Cleared in finally, so a throwing cancel still drops the panel.
                browser.panel = null
            }
    }
}
