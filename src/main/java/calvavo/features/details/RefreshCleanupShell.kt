/*
 * Copies the weakly held shell panel into the strong cleanupShell slot, keeping it reachable until
 * cleanup; the copy is null if the shell was collected or never set.
 */
package calvavo.features.details

import com.fs.starfarer.api.ui.CustomPanelAPI
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref

internal class RefreshCleanupShell(
    private val cleanupShell: Ref.ObjectRef<CustomPanelAPI?>,
    private val shell: Ref.ObjectRef<WeakReference<CustomPanelAPI?>?>,
) : () -> Unit {
    override fun invoke() {
        cleanupShell.element = shell.element?.get()
    }
}
