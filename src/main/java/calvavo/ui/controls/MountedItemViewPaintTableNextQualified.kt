/*
 * Function object that returns the given MountedItemView's qualified() result, read again on every
 * call.
 */
package calvavo.ui.controls

private class MountedItemViewPaintTableNextQualified(private val receiver: MountedItemView) : () -> Boolean {
    override fun invoke(): Boolean = receiver.qualified()
}
