/*
 * Gathers everything the sidebar builder needs and returns the Boolean from
 * HullModSidebarBuilder.replace. The sidebar origin comes from the plan's sidebar bounds. The
 * rebuild callback filters this dialog's table.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI

import calvavo.ui.layout.PickerMeasureContext

internal class SidebarReplaceAction(
    private val dialog: UIPanelAPI,
    private val sidebar: UIPanelAPI,
    private val tags: UIPanelAPI,
    private val table: UIPanelAPI,
    private val sidebarWidth: Float,
    private val expandedHeight: Float,
    private val plan: HullModLayoutPlan,
    private val context: PickerMeasureContext,
) : () -> Boolean {
    override fun invoke(): Boolean = HullModSidebarBuilder.replace(
        dialog,
        sidebar,
        tags,
        table,
        sidebarWidth,
        expandedHeight,
        plan.sidebarBounds.x,
        plan.sidebarBounds.y,
        context.metrics,
        HullModUI.searchState,
        HullModUI.availableHullMods(dialog),
        checkNotNull(HullModUI.dialogWorkspaces[dialog]?.get()) { "hullmod_sidebar_workspace_missing" },
        FilterHullmodsOnRebuild(dialog, table),
    )
}
