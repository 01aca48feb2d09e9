/*
 * Defers UiTreeNativeBackend.prepareNativeActiveContent for the captured resources and backend
 * into a Boolean function.
 */
package calvavo.ui.controls

internal class SlotActiveContent(private val resources: UiResourceScope, private val backend: UiTreeNativeBackend) : () -> Boolean {
    override fun invoke() = UiTreeNativeBackend.prepareNativeActiveContent(resources, backend)
}
