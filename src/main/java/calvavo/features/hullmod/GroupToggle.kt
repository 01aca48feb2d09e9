/*
 * Handles a click on a numbered item group by toggling it in the shared state and then notifying
 * the table, sidebar builder, filter, visual groups and tag panel.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI

import java.util.LinkedHashMap

import kotlin.jvm.internal.Ref

import calvavo.ui.controls.ItemGroupControl
import calvavo.ui.controls.NumberedGroupControl
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.style.LunaTreeStyle

internal class GroupToggle(
    private val state: HullModState,
    private val table: UIPanelAPI,
    private val builder: HullModSidebarBuilder,
    private val filter: (Boolean) -> Unit,
    private val visualGroups: LinkedHashMap<String, SelectionVisualGroup<LunaTreeStyle.Highlight>>,
    private val numberedGroups: Ref.ObjectRef<NumberedGroupControl.Handle?>,
    private val tags: UIPanelAPI,
) : (Int) -> Unit {
    override fun invoke(group: Int) {
        // The new value comes from both the previous selection and the clicked group, so the same
        // click can give different results depending on what was selected before.
        state.selectedItemGroup = ItemGroupControl.toggleSelection(state.selectedItemGroup, group)
        // State is written before notifying, so every dependent reads the new selection.
        notifyChanged(table, builder, filter, visualGroups, numberedGroups, tags)
    }
}
