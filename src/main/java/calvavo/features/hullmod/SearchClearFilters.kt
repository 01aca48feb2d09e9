/*
 * Acts as the search control's clear-filters action. Invoking it hands the shared state, dialog,
 * table, sidebar builder, filter, visual groups, numbered-group holder and tag panel to
 * clearFilters in one call. The control therefore needs no reference of its own to any of these.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI

import java.util.LinkedHashMap

import kotlin.jvm.internal.Ref

import calvavo.ui.controls.NumberedGroupControl
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.style.LunaTreeStyle

internal class SearchClearFilters(
    private val state: HullModState,
    private val dialog: UIPanelAPI,
    private val table: UIPanelAPI,
    private val builder: HullModSidebarBuilder,
    private val filter: (Boolean) -> Unit,
    private val visualGroups: LinkedHashMap<String, SelectionVisualGroup<LunaTreeStyle.Highlight>>,
    private val numberedGroups: Ref.ObjectRef<NumberedGroupControl.Handle?>,
    private val tags: UIPanelAPI,
) : () -> Unit {
    override fun invoke() {
        // Unlike the group toggle's notifyChanged call, this call also passes the dialog.
        clearFilters(
            state,
            dialog,
            table,
            builder,
            filter,
            visualGroups,
            numberedGroups,
            tags,
        )
    }
}
