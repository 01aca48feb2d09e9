package calvavo.ui.controls

/**
 * Toggles one named node's collapsed state on the tree, with the flag set to true. Like the
 * expand glyph, this changes only the presentation, so the tree redraws its rows.
 */
internal class ToggleCollapsedOn(
    private val tree: ModSourceTree,
    private val node: String
) : Function0<Unit> {
    override fun invoke() {
        tree.presentationOnly = true
        tree.toggleCollapsed(node, true)
    }
}
