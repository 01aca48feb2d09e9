/*
 * Closes the attachment's plugin when invoked, skipping the call when plugin.get() yields null.
 */
package calvavo.features.hullmod

import calvavo.features.hullmod.HullModMarkOverlay.Attachment

internal class PluginCloseAction(
    private val attachment: Attachment,
) : () -> Unit {
    override fun invoke() {
        attachment.plugin.get()?.close()
    }
}
