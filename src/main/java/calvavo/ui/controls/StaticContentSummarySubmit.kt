/*
 * Hands any given action to the tree's submit method unchanged.
 */
package calvavo.ui.controls

internal class StaticContentSummarySubmit(
    private val tree: ModSourceTree
) : (() -> Unit) -> Unit {
    override fun invoke(
        action: () -> Unit
    ) = tree.submit(action)
}
