/*
 * Builds a new UiInputAdmission on every invoke by passing the captured resource scope, backend
 * and flags to prepareNativeInputAdmission. The flags are Ref holders, so later changes to them
 * reach each new admission.
 */
package calvavo.ui.controls

import kotlin.jvm.internal.Ref

import calvavo.api.ui.UiInputAdmission

internal class InputAdmissionFactory(
    private val resources: UiResourceScope,
    private val requestedEnabled: Ref.BooleanRef,
    private val requestedVisible: Ref.BooleanRef,
    private val backend: UiTreeNativeBackend,
    private val enabled: Ref.BooleanRef,
) : () -> UiInputAdmission {
    override fun invoke(): UiInputAdmission = prepareNativeInputAdmission(
        resources = resources,
        requestedEnabled = requestedEnabled,
        requestedVisible = requestedVisible,
        backend = backend,
        enabled = enabled,
    )
}
