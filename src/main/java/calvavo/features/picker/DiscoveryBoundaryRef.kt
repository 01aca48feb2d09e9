/*
 * Adapts NativePanelTree.discoveryBoundary into a panel predicate, so traversals can ask whether a
 * panel is a discovery boundary.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.game.ui.NativePanelTree

internal class DiscoveryBoundaryRef(
    private val tree: NativePanelTree,
) : (UIPanelAPI) -> Boolean {

    override fun invoke(panel: UIPanelAPI): Boolean {
        return tree.discoveryBoundary(panel)
    }
}
