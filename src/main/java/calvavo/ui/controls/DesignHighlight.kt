/*
 * Highlights a design group according to how many of its designs are selected in the tree state.
 */
package calvavo.ui.controls

import calvavo.ui.style.LunaTreeStyle

internal class DesignHighlight(
    private val tree: ModSourceTree,
    private val allDesigns: List<String>
) : Function0<LunaTreeStyle.Highlight> {
    override fun invoke(): LunaTreeStyle.Highlight {
        // When no design types are selected at all, the group shows as fully selected.
        if (tree.state.selectedDesignTypes.isEmpty()) return LunaTreeStyle.Highlight.SELECTED
        val count = allDesigns.count { tree.state.selectedDesignTypes.contains(it) }
        return LunaTreeStyle.group(count, allDesigns.size)
    }
}
