/*
 * Answers whether discovery may run: yes when throttling is off or a refresh happened, otherwise
 * the title discovery gate decides using a fingerprint of the root.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.game.ui.getChildrenCopy

internal class DiscoveryAllowed(
    private val root: UIPanelAPI,
    private val throttleDiscovery: Boolean,
    private val refreshed: Boolean,
) : () -> Boolean {
    override fun invoke(): Boolean {
        var hash = 1
        // Mixes each child's identity with its own child count, so replacing, adding or filling a
        // child usually changes the value.
        for (child in root.getChildrenCopy()) hash = 31 * hash + System.identityHashCode(child) + ((child as? UIPanelAPI)?.getChildrenCopy()?.size ?: 0)
        return !throttleDiscovery || refreshed || PickerIntegration.titleDiscoveryGate.allow(root, hash)
    }
}
