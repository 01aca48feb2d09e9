/*
 * Runs the one-time mounting of the list-mode buttons. FilterGroupControl is handed the panel,
 * cells and labels together with small function objects. The binder registers highlights,
 * SubmitModeAction routes clicks through the deferred action queue, ModeToggle flips the mode and
 * re-filters, and the factory creates each button. The state, visual-group map and numbered-group
 * reference are shared with those objects, so later changes reach them.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.CustomPanelAPI

import java.util.LinkedHashMap

import kotlin.jvm.internal.Ref

import calvavo.geometry.LayoutRect
import calvavo.ui.controls.FilterGroupControl
import calvavo.ui.controls.NumberedGroupControl
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.input.DeferredUiActions
import calvavo.ui.style.LunaTreeStyle

internal class MountModeGroup(
    private val modePanel: CustomPanelAPI?,
    private val modeCells: List<LayoutRect>,
    private val modes: List<Pair<HullModListMode, String>>,
    private val modeActions: DeferredUiActions,
    private val modeQualified: () -> Boolean,
    private val state: HullModState,
    private val filter: (Boolean) -> Unit,
    private val visualGroups: LinkedHashMap<String, SelectionVisualGroup<LunaTreeStyle.Highlight>>,
    private val numberedGroups: Ref.ObjectRef<NumberedGroupControl.Handle?>,
) : () -> Unit {
    override fun invoke() {
        // Labels keep the order of modes, so position i in labels, modeCells and modes all refer
        // to the same button.
        val labels = modes.map { it.second }
        // modePanel must be non-null by the time this runs, or the !! throws a
        // NullPointerException before anything is mounted.
        FilterGroupControl.mountLuna(
            parent = modePanel!!,
            cells = modeCells,
            labels = labels,
            bind = ButtonHighlightBinder(state, modes, visualGroups),
            submit = SubmitModeAction(modeActions),
            choose = ModeToggle(modes, state, filter, visualGroups, numberedGroups),
            create = LabelledFilterButtonFactory,
            clickSound = true,
            canInteract = modeQualified,
        )
    }
}
