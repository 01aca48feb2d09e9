/*
 * Wraps UiTreeNativeBackend.prepareNativeInputAdmission as a no-argument function object that
 * captures the resources, the backend and three shared boolean refs. The refs themselves are
 * passed, not their values, so whatever they hold at invocation time reaches the call.
 */
package calvavo.ui.controls

import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiInputAdmission

internal class ContextInputAdmission(private val resources: UiResourceScope, private val requestedEnabled: Ref.BooleanRef, private val requestedVisible: Ref.BooleanRef, private val backend: UiTreeNativeBackend, private val enabled: Ref.BooleanRef) : () -> UiInputAdmission {
    override fun invoke() = UiTreeNativeBackend.prepareNativeInputAdmission(resources, requestedEnabled, requestedVisible, backend, enabled)
}
