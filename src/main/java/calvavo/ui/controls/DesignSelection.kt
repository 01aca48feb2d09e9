/*
 * Works out one design type's highlight on demand from whether SourceChoices reports it as
 * highlighted among the design types selected in the tree state.
 */
package calvavo.ui.controls

import calvavo.sources.SourceChoices
import calvavo.ui.style.LunaTreeStyle

internal class DesignSelection(
    private val tree: ModSourceTree,
    private val design: String
) : Function0<LunaTreeStyle.Highlight> {
    override fun invoke(): LunaTreeStyle.Highlight {
        return LunaTreeStyle.highlight(SourceChoices.highlighted(tree.state.selectedDesignTypes, design))
    }
}
