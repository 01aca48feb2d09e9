/*
 * Builds the numbered item-group control from small function objects. One reads the selected group
 * from state, two gate preparation and interaction on the sidebar surface and the item-groups
 * page, and one toggles a group and notifies dependents. Each wrapper keeps references rather than
 * snapshot values, so the control reads current state and settings whenever it asks.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI

import java.util.LinkedHashMap

import kotlin.jvm.internal.Ref

import calvavo.ui.controls.NumberedGroupControl
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.style.LunaTreeStyle

internal class GroupControlFactory(
    private val groupMeasurement: NumberedGroupControl.Measurement,
    private val state: HullModState,
    private val tracker: HullModSidebarBuilder.Surface,
    private val panels: HullModSidebarPageView.Prepared,
    private val table: UIPanelAPI,
    private val builder: HullModSidebarBuilder,
    private val filter: (Boolean) -> Unit,
    private val visualGroups: LinkedHashMap<String, SelectionVisualGroup<LunaTreeStyle.Highlight>>,
    private val numberedGroups: Ref.ObjectRef<NumberedGroupControl.Handle?>,
    private val tags: UIPanelAPI,
) : () -> NumberedGroupControl.Handle {
    /**
     * Each call makes a fresh control with new wrappers, and nothing here stores the result in the
     * numberedGroups holder handed to the toggle.
     */
    override fun invoke(): NumberedGroupControl.Handle =
        NumberedGroupControl.create(
            groupMeasurement,
            GroupSelectedItemGroup(state),
            GroupCanPrepare(tracker, panels),
            GroupCanInteract(tracker, panels),
            GroupToggle(
                state,
                table,
                builder,
                filter,
                visualGroups,
                numberedGroups,
                tags,
            ),
        )
}
