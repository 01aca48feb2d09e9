/*
 * Defers a PickerIntegration.updateImpl call with a fixed root and discovery flags, returning its
 * Boolean when invoked.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI

private class UpdateImplCall(
    private val root: UIPanelAPI,
    private val discoveryActive: Boolean,
    private val throttleDiscovery: Boolean,
) : () -> Boolean {

    override fun invoke(): Boolean {
        return PickerIntegration.updateImpl(
            root,
            discoveryActive,
            throttleDiscovery,
        )
    }
}
