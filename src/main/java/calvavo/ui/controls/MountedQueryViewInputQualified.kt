/*
 * Function object that returns the given MountedQueryView's qualified() result, read again on
 * every call.
 */
package calvavo.ui.controls

private class MountedQueryViewInputQualified(private val receiver: MountedQueryView) : () -> Boolean {
    override fun invoke(): Boolean = receiver.qualified()
}
