/*
 * Stateless highlight supplier for rows that never show a highlight.
 */
package calvavo.features.production

import calvavo.ui.style.LunaTreeStyle.Highlight

internal object NoHighlight : () -> Highlight {
    override fun invoke(): Highlight {
        return Highlight.NONE
    }
}
