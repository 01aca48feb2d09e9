/*
 * Unmounts the attachment's panel from a weakly held host panel when invoked, doing nothing once
 * the host or the panel reference yields null.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.features.hullmod.HullModMarkOverlay.Attachment
import calvavo.game.ui.NativePanelTree
import java.lang.ref.WeakReference

internal class HostUnmountAction(
    private val attachment: Attachment,
    private val host: WeakReference<UIPanelAPI>,
) : () -> Unit {
    override fun invoke() {
        // Throws IllegalStateException while the overlay factory is still pending.
        check(!attachment.factoryPending) { "mark_overlay_factory_pending" }
        val hostPanel = host.get() ?: return
        attachment.panel.get()?.let { NativePanelTree.unmount(hostPanel, it) }
    }
}
