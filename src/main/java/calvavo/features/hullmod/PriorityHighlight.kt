/*
 * Highlight supplier for the priority button that passes the current groupFirst flag to
 * LunaTreeStyle.highlight on every call.
 */
package calvavo.features.hullmod

import calvavo.ui.style.LunaTreeStyle
import calvavo.ui.style.LunaTreeStyle.Highlight

internal data class PriorityHighlight(
    private val state: HullModState,
) : () -> Highlight {
    override fun invoke(): Highlight =
        LunaTreeStyle.highlight(state.presentation.groupFirst)
}
