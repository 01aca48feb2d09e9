/*
 * Defers unmounting the panel from the root through NativePanelTree until the callback runs; both
 * panels are captured at construction.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.CustomPanelAPI
import calvavo.game.ui.NativePanelTree

private class TreeUnmountAction(private val panel: CustomPanelAPI, private val root: CustomPanelAPI) : () -> Unit {
    override fun invoke() { NativePanelTree.unmount(panel, root) }
}
