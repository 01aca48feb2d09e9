/*
 * Builds the group-actions row and mounts it on the page as the groupActions segment. The row is a
 * custom panel that uses the deferred actions as its plugin. It holds a priority toggle button, a
 * clear-filters button and a reset-search button, placed in the three layout cells. The first two
 * register with the shared visual groups under their own keys, so their highlight comes from a
 * supplier instead of being fixed at build time.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.CustomUIPanelPlugin
import com.fs.starfarer.api.ui.UIPanelAPI

import kotlin.jvm.internal.Ref

import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.ui.controls.LunaFilterButton
import calvavo.ui.controls.NumberedGroupControl
import calvavo.ui.controls.SearchControl
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.input.DeferredUiActions
import calvavo.ui.style.LunaTreeStyle.Highlight

internal data class ActionPanelBuild(
    private val fixedWidth: Float,
    private val rowHeight: Float,
    private val actionActions: DeferredUiActions,
    private val actionCells: List<LayoutRect>,
    private val hSearch: SearchControl,
    private val state: HullModState,
    private val actionQualified: () -> Boolean,
    private val dialog: UIPanelAPI,
    private val table: UIPanelAPI,
    private val builder: HullModSidebarBuilder,
    private val filter: (Boolean) -> Unit,
    private val page: HullModSidebarPageView.Prepared,
    private val visualGroups: LinkedHashMap<String, SelectionVisualGroup<Highlight>>,
    private val numberedGroups: Ref.ObjectRef<NumberedGroupControl.Handle?>,
    private val tags: UIPanelAPI,
) : () -> Unit {
    override fun invoke() {
        // actionActions must also implement CustomUIPanelPlugin, otherwise this cast throws
        // ClassCastException.
        val actionPanel = Global.getSettings().createCustom(fixedWidth, rowHeight, actionActions as CustomUIPanelPlugin)
        // actionCells needs three entries: index 0 places the priority button, index 1 the clear
        // button and index 2 the reset button. Fewer throws IndexOutOfBoundsException.
        val priorityCell = actionCells[0]
        val clearCell = actionCells[1]
        val priorityHolder = actionPanel.createUIElement(priorityCell.width, rowHeight, false)
        val priorityButton = LunaFilterButton.create(
            priorityHolder,
            priorityCell.width,
            rowHeight,
            I18n.text("groups.priority"),
            I18n.text("groups.priorityTooltip"),
        )
        // Bound under the "priority" key to a supplier that reads groupFirst on each call, so the
        // highlight follows later toggles.
        bindHighlight(visualGroups, priorityButton, "priority", PriorityHighlight(state))
        // The handler gets the button itself so it can play the click sound. It also gets the
        // table, builder, filter and group references that the toggle rebuilds with.
        priorityButton.onClick(
            PriorityClick(
                actionQualified,
                actionActions,
                priorityButton,
                state,
                dialog,
                table,
                builder,
                filter,
                visualGroups,
                numberedGroups,
                tags,
            ),
        )
        // Holders are placed at each cell's top-left offset inside the action panel, so the cell
        // coordinates are relative to this panel.
        actionPanel.addUIElement(priorityHolder).inTL(priorityCell.x, priorityCell.y)
        val clearHolder = actionPanel.createUIElement(clearCell.width, rowHeight, false)
        // The clear button reuses the search control's resetAction instead of a handler of its
        // own.
        val clearButton = LunaFilterButton.action(
            clearHolder,
            clearCell.width,
            rowHeight,
            I18n.text("filters.clear"),
            I18n.text("hullmods.clearFiltersTooltip"),
            hSearch.resetAction,
        )
        // Registered under "actions" with a highlight that is always NONE.
        bindHighlight(visualGroups, clearButton, "actions", ClearHighlight)
        actionPanel.addUIElement(clearHolder).inTL(clearCell.x, clearCell.y)
        // The reset button only resets the search text and refilters (the native rows are made
        // again) without a native recheck of the tags.
        val resetCell = actionCells[2]
        val resetHolder = actionPanel.createUIElement(resetCell.width, rowHeight, false)
        LunaFilterButton.create(resetHolder, resetCell.width, rowHeight, I18n.text("hullmods.resetSearch")).onClick {
            actionActions.submit {
                if (actionQualified()) { hSearch.replaceText(""); filter(true) }
            }
        }
        actionPanel.addUIElement(resetHolder).inTL(resetCell.x, resetCell.y)
        // This key must match the "groupActions" segment that ActionsActive and ActionsQualified
        // look up on the page.
        mountSegment(page, "groupActions", actionPanel)
    }
}
