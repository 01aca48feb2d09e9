/*
 * Detaches the shell panel from its weakly held host, preferring the strong cleanupShell copy and
 * falling back to the weak shell reference.
 */
package calvavo.features.details

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref
import calvavo.game.ui.NativePanelTree

internal class UnmountCleanupShell(
    private val host: WeakReference<UIPanelAPI?>,
    private val cleanupShell: Ref.ObjectRef<CustomPanelAPI?>,
    private val shell: Ref.ObjectRef<WeakReference<CustomPanelAPI?>?>,
) : () -> Unit {
    override fun invoke() {
        host.get()?.let { parent ->
            (cleanupShell.element ?: shell.element?.get())?.let { mounted ->
                NativePanelTree.unmount(parent, mounted)
            }
        }
        // Always cleared, even when the host is gone, which releases the strong shell reference.
        cleanupShell.element = null
    }
}
