/*
 * Works out one source row's highlight on demand by asking SourceChoices whether this source's id
 * is highlighted among the mod ids currently selected in the tree state.
 */
package calvavo.ui.controls

import calvavo.sources.ModSource
import calvavo.sources.SourceChoices
import calvavo.ui.style.LunaTreeStyle

internal class SourceHighlight(
    private val tree: ModSourceTree,
    private val source: ModSource
) : Function0<LunaTreeStyle.Highlight> {
    override fun invoke(): LunaTreeStyle.Highlight {
        return LunaTreeStyle.highlight(SourceChoices.highlighted(tree.state.selectedSourceModIds, source.id))
    }
}
