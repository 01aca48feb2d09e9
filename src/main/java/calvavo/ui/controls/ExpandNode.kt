/*
 * Marks the tree presentation-only first, then toggles the named node with the flag set to true.
 */
package calvavo.ui.controls

internal class ExpandNode(
    private val tree: ModSourceTree,
    private val node: String
) : Function0<Unit> {
    override fun invoke() {
        tree.presentationOnly = true
        tree.toggleCollapsed(node, true)
    }
}
