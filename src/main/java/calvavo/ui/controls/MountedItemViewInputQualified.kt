/*
 * Function object that reports the given MountedItemView's qualified() result each time it is
 * invoked.
 */
package calvavo.ui.controls

private class MountedItemViewInputQualified(private val receiver: MountedItemView) : () -> Boolean {
    override fun invoke(): Boolean = receiver.qualified()
}
