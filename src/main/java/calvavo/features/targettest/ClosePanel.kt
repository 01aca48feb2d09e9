/*
 * Cancels inputs on the browser's panel. The finally block clears the panel even when cancelling
 * throws.
 */
package calvavo.features.targettest

import calvavo.game.ui.NativePanelTree

internal class ClosePanel(
    private val browser: TargetTestWeaponBrowser,
) : () -> Unit {
    override fun invoke() {
        try {
            browser.panel?.let { NativePanelTree.cancelInputs(it) }
        } finally {
            browser.panel = null
        }
    }
}
