/*
 * Selects one design type in the tree state, with the design flag on and the tree's source
 * ordering.
 */
package calvavo.ui.controls

import calvavo.sources.SourceChoices

internal class ChooseDesignSelect(
    private val tree: ModSourceTree,
    private val design: String
) : Function0<Unit> {
    override fun invoke() {
        SourceChoices.choose(tree.state, design, true, true, tree.orderSources)
    }
}
