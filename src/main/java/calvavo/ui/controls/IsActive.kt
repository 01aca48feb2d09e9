/*
 * Returns true only when the tree is not cancelled and its content is active.
 */
package calvavo.ui.controls

internal class IsActive(
    private val tree: ModSourceTree
) : Function0<Boolean> {
    override fun invoke(): Boolean {
        return !tree.cancelled && tree.contentActive()
    }
}
