/*
 * Clears the tree state's source choices via SourceChoices when invoked.
 */
package calvavo.ui.controls

import calvavo.sources.SourceChoices

internal class StaticContentSummaryClear(
    private val tree: ModSourceTree
) : () -> Unit {
    override fun invoke() {
        SourceChoices.clear(tree.state)
    }
}
