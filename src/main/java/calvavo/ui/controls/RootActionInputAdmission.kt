/*
 * Exposes the backend's input-admission check as a no-argument function. Because the BooleanRef
 * holders are passed as shared references, each call sees their current values.
 */
package calvavo.ui.controls

import kotlin.jvm.internal.Ref

import calvavo.api.ui.UiInputAdmission

internal class RootActionInputAdmission(
    private val resources: UiResourceScope,
    private val requestedEnabled: Ref.BooleanRef,
    private val requestedVisible: Ref.BooleanRef,
    private val receiver: UiTreeNativeBackend,
    private val enabled: Ref.BooleanRef
) : () -> UiInputAdmission {
    override fun invoke(): UiInputAdmission =
        UiTreeNativeBackend.`prepareNative$inputAdmission`(resources, requestedEnabled, requestedVisible, receiver, enabled)
}
