/*
 * Click handler for a mode button, keyed by the button's index into modes.
 */
package calvavo.features.hullmod

import java.util.LinkedHashMap

import kotlin.jvm.internal.Ref

import calvavo.ui.controls.NumberedGroupControl
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.style.LunaTreeStyle

internal class ModeToggle(
    private val modes: List<Pair<HullModListMode, String>>,
    private val state: HullModState,
    private val filter: (Boolean) -> Unit,
    private val visualGroups: LinkedHashMap<String, SelectionVisualGroup<LunaTreeStyle.Highlight>>,
    private val numberedGroups: Ref.ObjectRef<NumberedGroupControl.Handle?>,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        val mode = modes[index].first
        // A second click on the active mode turns it off. If listMode already equals
        // modes[1].first, clicking index 1 sets NORMAL. Any other index switches to that index's
        // mode.
        state.listMode = if (state.listMode == mode) HullModListMode.NORMAL else mode
        // The state changes first, so both the highlight refresh and the filter call read the new
        // list mode.
        refreshHighlights(visualGroups, numberedGroups)
        filter(true)
    }
}
