/*
 * Cancels pending inputs on one tooltip holder when closed, for use as a deferred cleanup.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.TooltipMakerAPI
import calvavo.game.ui.NativePanelTree

internal class HolderInputCleanup(
    private val holder: TooltipMakerAPI
) : AutoCloseable {
    override fun close() {
        NativePanelTree.cancelInputs(holder)
    }
}
