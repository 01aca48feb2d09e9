/*
 * Exposes the backend's active-content check as a reusable Boolean function over the stored scope
 * and backend.
 */
package calvavo.ui.controls

internal class RootActionActiveContent(
    private val resources: UiResourceScope,
    private val receiver: UiTreeNativeBackend
) : () -> Boolean {
    override fun invoke(): Boolean = UiTreeNativeBackend.`prepareNative$activeContent`(resources, receiver)
}
