/*
 * Pins the weakly held Plugin into cleanupOwner and retires its input; ReleaseCleanupOwner later
 * uses that pinned reference.
 */
package calvavo.features.details

import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref
import calvavo.features.details.HullDetailInspector.Plugin

internal class RetireCleanupOwner(
    private val cleanupOwner: Ref.ObjectRef<Plugin?>,
    private val owner: WeakReference<Plugin?>,
) : () -> Unit {
    override fun invoke() {
        cleanupOwner.element = owner.get()
        cleanupOwner.element?.retireInput()
    }
}
