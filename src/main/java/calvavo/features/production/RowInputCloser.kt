/*
 * On close, cancels inputs on the preparation context's surface through NativePanelTree.
 */
package calvavo.features.production

import calvavo.api.ui.UiContentPreparation
import calvavo.game.ui.NativePanelTree

internal class RowInputCloser(private val context: UiContentPreparation) : AutoCloseable {
    override fun close() {
        NativePanelTree.cancelInputs(context.surface)
    }
}
