/*
 * Makes the same call as the source select, but with the fourth argument false, so this source id
 * is deselected.
 */
package calvavo.ui.controls

import calvavo.sources.ModSource
import calvavo.sources.SourceChoices

internal class ChooseSourceDeselect(
    private val tree: ModSourceTree,
    private val source: ModSource
) : Function0<Unit> {
    override fun invoke() {
        SourceChoices.choose(tree.state, source.id, false, false, tree.orderSources)
    }
}
