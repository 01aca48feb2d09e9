/*
 * Returns the tree's qualified check, the same result StaticContentSummaryCanInteract gives.
 */
package calvavo.ui.controls

internal class ModSourceTreeSubmit(
    private val tree: ModSourceTree
) : () -> Boolean {
    override fun invoke() =
        tree.qualified()
}
