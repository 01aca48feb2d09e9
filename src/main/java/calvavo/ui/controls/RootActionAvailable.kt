/*
 * Exposes the backend's availability check as a Boolean function. The requested-enabled,
 * requested-visible and enabled holders are shared references, so each call sees their current
 * values.
 */
package calvavo.ui.controls

import kotlin.jvm.internal.Ref

internal class RootActionAvailable(
    private val resources: UiResourceScope,
    private val requestedEnabled: Ref.BooleanRef,
    private val requestedVisible: Ref.BooleanRef,
    private val receiver: UiTreeNativeBackend,
    private val enabled: Ref.BooleanRef
) : () -> Boolean {
    override fun invoke(): Boolean =
        UiTreeNativeBackend.`prepareNative$available`(resources, requestedEnabled, requestedVisible, receiver, enabled)
}
