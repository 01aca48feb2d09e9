/*
 * Highlight supplier that passes whether selectedHullModDesigns is empty to
 * LunaTreeStyle.highlight, rechecking the selection on every call.
 */
package calvavo.features.hullmod

import calvavo.ui.style.LunaTreeStyle
import calvavo.ui.style.LunaTreeStyle.Highlight

internal data class DesignReplacementHighlight(
    private val state: HullModState,
) : () -> Highlight {
    override fun invoke(): Highlight =
        LunaTreeStyle.highlight(state.selectedHullModDesigns.isEmpty())
}
