/*
 * Function object that returns the given MountedItemView's hasActiveContent() result, read again
 * on every call.
 */
package calvavo.ui.controls

private class MountedItemViewPaintCellActive(private val receiver: MountedItemView) : () -> Boolean {
    override fun invoke(): Boolean = receiver.hasActiveContent()
}
