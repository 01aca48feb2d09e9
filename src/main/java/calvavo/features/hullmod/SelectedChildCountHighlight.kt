/*
 * Builds a tree group's highlight from how many of its children count as selected, out of all its
 * children.
 */
package calvavo.features.hullmod

import calvavo.ui.style.LunaTreeStyle

internal class SelectedChildCountHighlight(
    private val children: List<String>,
    private val state: HullModState
) : () -> LunaTreeStyle.Highlight {
    override fun invoke(): LunaTreeStyle.Highlight {
        // An empty selection counts every child, so three children give group(3, 3).
        val count = children.count { child ->
            state.selectedHullModDesigns.isEmpty() || child in state.selectedHullModDesigns
        }
        return LunaTreeStyle.group(count, children.size)
    }
}
