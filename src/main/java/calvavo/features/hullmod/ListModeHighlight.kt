/*
 * The mode is compared on every call rather than once, so the same instance reports a different
 * highlight as soon as state.listMode changes.
 */
package calvavo.features.hullmod

import calvavo.ui.style.LunaTreeStyle

/** Highlights the button whose list mode is currently active. */
internal class ListModeHighlight(
    private val state: HullModState,
    private val modes: List<Pair<HullModListMode, String>>,
    private val index: Int,
) : () -> LunaTreeStyle.Highlight {
    override fun invoke() = LunaTreeStyle.highlight(state.listMode == modes[index].first)
}
