package calvavo.ui.controls

/**
 * Toggles one named node's collapsed state on the tree, with the flag set to true.
 */
internal class ToggleCollapsedOn(
    private val tree: ModSourceTree,
    private val node: String
) : Function0<Unit> {
    override fun invoke() {
        tree.toggleCollapsed(node, true)
    }
}
