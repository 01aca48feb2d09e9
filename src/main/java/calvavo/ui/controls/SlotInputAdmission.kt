/*
 * Defers UiTreeNativeBackend.prepareNativeInputAdmission into a no-argument function over the
 * captured resources, backend and boolean refs. Because it hands over the refs rather than copies,
 * changes made to them after construction are visible to every later call.
 */
package calvavo.ui.controls

import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiInputAdmission

internal class SlotInputAdmission(private val resources: UiResourceScope, private val requestedEnabled: Ref.BooleanRef, private val requestedVisible: Ref.BooleanRef, private val backend: UiTreeNativeBackend, private val enabled: Ref.BooleanRef) : () -> UiInputAdmission {
    override fun invoke() = UiTreeNativeBackend.prepareNativeInputAdmission(resources, requestedEnabled, requestedVisible, backend, enabled)
}
