/*
 * Constant highlight source for the clear button that always yields Highlight.NONE, whatever the
 * state.
 */
package calvavo.features.hullmod

import calvavo.ui.style.LunaTreeStyle.Highlight

internal object ClearHighlight : () -> Highlight {
    override fun invoke(): Highlight = Highlight.NONE
}
