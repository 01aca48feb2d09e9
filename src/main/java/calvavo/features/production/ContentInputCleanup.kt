/*
 * Cancels pending inputs on the context's surface when closed; the surface is read at close time,
 * not when the object is built.
 */
package calvavo.features.production

import calvavo.api.ui.UiContentPreparation
import calvavo.game.ui.NativePanelTree

private class ContentInputCleanup(
    private val context: UiContentPreparation
) : AutoCloseable {
    override fun close() {
        NativePanelTree.cancelInputs(context.surface)
    }
}
