/*
 * Gives one row's tree highlight by asking the shared selection predicate about the captured index
 * on every call, so it follows selection changes.
 */
package calvavo.features.hullmod

import calvavo.ui.style.LunaTreeStyle

internal class HullModRowHighlight(
    private val isSelected: (Int) -> Boolean,
    private val index: Int,
) : () -> LunaTreeStyle.Highlight {

    override fun invoke(): LunaTreeStyle.Highlight = LunaTreeStyle.highlight(isSelected(index))
}
