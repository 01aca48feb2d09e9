/*
 * Turns the given no-selection check into a tree highlight, running the check again on every call.
 */
package calvavo.ui.controls

import calvavo.ui.style.LunaTreeStyle

internal class HighlightNoSelection(
    private val noSelection: () -> Boolean
) : Function0<LunaTreeStyle.Highlight> {
    override fun invoke(): LunaTreeStyle.Highlight {
        return LunaTreeStyle.highlight(noSelection())
    }
}
