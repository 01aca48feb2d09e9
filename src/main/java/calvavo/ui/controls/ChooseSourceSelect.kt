/*
 * Selects one source id in the tree state, with the design flag off and the tree's source
 * ordering.
 */
package calvavo.ui.controls

import calvavo.sources.ModSource
import calvavo.sources.SourceChoices

internal class ChooseSourceSelect(
    private val tree: ModSourceTree,
    private val source: ModSource
) : Function0<Unit> {
    override fun invoke() {
        SourceChoices.choose(tree.state, source.id, false, true, tree.orderSources)
    }
}
