/*
 * Closing cancels the inputs of the context's surface, so wrapping work in use cancels them when
 * it ends.
 */
package calvavo.features.targettest

import calvavo.api.ui.UiContentPreparation
import calvavo.game.ui.NativePanelTree

internal class SurfaceInputGuard(
    private val context: UiContentPreparation,
) : AutoCloseable {

    override fun close() {
        NativePanelTree.cancelInputs(context.surface)
    }
}
