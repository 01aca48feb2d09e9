/*
 * Defers prepareNativeContentEnabled on the shared requested-enabled ref, so later changes to that
 * ref count.
 */
package calvavo.ui.controls

import kotlin.jvm.internal.Ref

internal class SlotContentEnabled(private val requestedEnabled: Ref.BooleanRef) : () -> Boolean {
    override fun invoke() = UiTreeNativeBackend.prepareNativeContentEnabled(requestedEnabled)
}
