/*
 * Function object that returns the given MountedQueryView's hasActiveContent() result, read again
 * on every call.
 */
package calvavo.ui.controls

private class MountedQueryViewPresentSurfaceActive(private val receiver: MountedQueryView) : () -> Boolean {
    override fun invoke(): Boolean = receiver.hasActiveContent()
}
