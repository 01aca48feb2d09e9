/*
 * Defers UiTreeNativeBackend.prepareNativeAvailable into a Boolean function, passing the captured
 * refs themselves so values set in them after construction reach each call.
 */
package calvavo.ui.controls

import kotlin.jvm.internal.Ref

internal class RowAvailable(private val resources: UiResourceScope, private val requestedEnabled: Ref.BooleanRef, private val requestedVisible: Ref.BooleanRef, private val backend: UiTreeNativeBackend, private val enabled: Ref.BooleanRef) : () -> Boolean {
    override fun invoke() = UiTreeNativeBackend.prepareNativeAvailable(resources, requestedEnabled, requestedVisible, backend, enabled)
}
