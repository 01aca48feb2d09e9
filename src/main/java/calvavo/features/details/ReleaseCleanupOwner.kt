/*
 * Releases the Plugin's resources through the pinned cleanupOwner if it is set, otherwise through
 * the weak owner, then unpins it.
 */
package calvavo.features.details

import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref
import calvavo.features.details.HullDetailInspector.Plugin

internal class ReleaseCleanupOwner(
    private val cleanupOwner: Ref.ObjectRef<Plugin?>,
    private val owner: WeakReference<Plugin?>,
) : () -> Unit {
    override fun invoke() {
        (cleanupOwner.element ?: owner.get())?.releaseResources()
        cleanupOwner.element = null
    }
}
