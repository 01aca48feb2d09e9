/*
 * Highlight supplier that always yields NONE, for rows that are never marked.
 */
package calvavo.ui.controls

import calvavo.ui.style.LunaTreeStyle

internal object NoneHighlightProvider : () -> LunaTreeStyle.Highlight {
    override fun invoke(): LunaTreeStyle.Highlight = LunaTreeStyle.Highlight.NONE
}
