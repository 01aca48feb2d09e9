/*
 * Reports the result of the tree's qualified check each time it is invoked.
 */
package calvavo.ui.controls

internal class StaticContentSummaryCanInteract(
    private val tree: ModSourceTree
) : () -> Boolean {
    override fun invoke() =
        tree.qualified()
}
