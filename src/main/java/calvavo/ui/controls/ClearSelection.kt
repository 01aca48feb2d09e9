/*
 * When called, clears all source choices held in the tree's shared state.
 */
package calvavo.ui.controls

import calvavo.sources.SourceChoices

internal class ClearSelection(
    private val tree: ModSourceTree
) : Function0<Unit> {
    override fun invoke() {
        SourceChoices.clear(tree.state)
    }
}
