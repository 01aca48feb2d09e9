/*
 * Bound to the mode buttons by index. Every button is registered under the same "list_mode" key,
 * each with its own ListModeHighlight for that index. The highlight object is passed in, not a
 * computed value, so it can be evaluated again after the list mode changes.
 */
package calvavo.features.hullmod

import java.util.LinkedHashMap

import lunalib.lunaUI.elements.LunaElement

import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.style.LunaTreeStyle

/** Binds each mode button to the "list_mode" visual group with its list-mode highlight. */
internal class ButtonHighlightBinder(
    private val state: HullModState,
    private val modes: List<Pair<HullModListMode, String>>,
    private val visualGroups: LinkedHashMap<String, SelectionVisualGroup<LunaTreeStyle.Highlight>>,
) : (Int, LunaElement) -> Unit {
    override fun invoke(index: Int, button: LunaElement) {
        bindHighlight(visualGroups, button, "list_mode", ListModeHighlight(state, modes, index))
    }
}
