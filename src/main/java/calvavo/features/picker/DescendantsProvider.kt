/*
 * Lists the panels below the held root through NativePicker.descendants. It passes a
 * NativePanelTree-backed check as the discoveryBoundary predicate.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.game.ui.NativePanelTree

internal class DescendantsProvider(
    private val root: UIPanelAPI,
) : () -> List<UIPanelAPI> {

    /**
     * A new boundary predicate is made on every call; it holds nothing but the NativePanelTree
     * reference.
     */
    override fun invoke(): List<UIPanelAPI> {
        // Depth is left at its default; traversal stops at discovery boundaries
        return NativePicker.descendants(
            root,
            prune = DiscoveryBoundaryRef(
                NativePanelTree
            ),
        )
    }
}
