/*
 * Cancels pending inputs on the context's surface when closed, for use as a cleanup.
 */
package calvavo.features.production

import calvavo.api.ui.UiContentPreparation
import calvavo.game.ui.NativePanelTree

private class HostInputCleanup(
    private val context: UiContentPreparation
) : AutoCloseable {
    override fun close() {
        NativePanelTree.cancelInputs(context.surface)
    }
}
