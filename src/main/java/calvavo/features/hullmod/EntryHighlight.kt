/*
 * Highlights a design entry when it is selected, or when no design is selected at all.
 */
package calvavo.features.hullmod

import calvavo.ui.style.LunaTreeStyle

internal class EntryHighlight(
    private val state: HullModState,
    private val entry: String
) : () -> LunaTreeStyle.Highlight {
    override fun invoke() =
        LunaTreeStyle.highlight(entry in state.selectedHullModDesigns || state.selectedHullModDesigns.isEmpty())
}
