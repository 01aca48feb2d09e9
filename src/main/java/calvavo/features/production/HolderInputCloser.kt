/*
 * On close, cancels inputs on the holder; a null holder makes the !! throw NullPointerException.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.TooltipMakerAPI
import calvavo.game.ui.NativePanelTree

internal class HolderInputCloser(private val holder: TooltipMakerAPI?) : AutoCloseable {
    override fun close() {
        NativePanelTree.cancelInputs(holder!!)
    }
}
