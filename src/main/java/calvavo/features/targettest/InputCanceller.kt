/*
 * Closing cancels inputs on the context's surface, which fits `use` blocks.
 */
package calvavo.features.targettest

import calvavo.api.ui.UiContentPreparation
import calvavo.game.ui.NativePanelTree

private class InputCanceller(
    private val context: UiContentPreparation,
) : AutoCloseable {
    override fun close() {
        NativePanelTree.cancelInputs(context.surface)
    }
}
