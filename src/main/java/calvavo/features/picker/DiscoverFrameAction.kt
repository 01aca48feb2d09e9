/*
 * Invoking it runs NativePicker.discoverFrame on the held dialog and returns the DiscoveryResult.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI

private class DiscoverFrameAction(
    private val dialog: UIPanelAPI,
) : () -> NativePicker.DiscoveryResult {

    override fun invoke(): NativePicker.DiscoveryResult {
        return NativePicker.discoverFrame(dialog)
    }
}
