/*
 * Supplies the tree's active static-content entries as a list on demand.
 */
package calvavo.ui.controls

internal class StaticContentSummaryLabels(
    private val tree: ModSourceTree
) : () -> List<String> {
    override fun invoke() =
        ModSourceTree.staticContentActive(tree)
}
