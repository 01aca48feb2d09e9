/*
 * Clears the tree state's source choices via SourceChoices when invoked.
 */
package calvavo.ui.controls

import calvavo.sources.SourceChoices

internal class StaticContentSummary4(
    private val tree: ModSourceTree
) : () -> Unit {
    override fun invoke() {
        SourceChoices.clear(tree.state)
    }
}
