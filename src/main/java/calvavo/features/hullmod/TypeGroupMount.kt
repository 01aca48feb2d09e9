/*
 * Packs everything needed to attach the type filter group into a no-argument callable, so the
 * mount can run later rather than when the object is built. When invoked, it passes the type grid
 * cells and the entry labels to FilterGroupControl.mountLuna. The choice, action and change
 * handlers it passes are all built from the same entries, choices, state, visual groups and
 * numbered-group reference, so they share one view of the selection.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI

import kotlin.jvm.internal.Ref

import calvavo.ui.controls.FilterGroupControl
import calvavo.ui.controls.NumberedGroupControl
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.style.LunaTreeStyle.Highlight

internal data class TypeGroupMount(
    private val typeControls: CustomPanelAPI?,
    private val typeCells: HullModSidebarLayout.TypeGrid,
    private val typeEntries: List<HullModSidebarBuilder.TagEntry>,
    private val typeActions: TypeViewportTraceActions,
    private val typeQualified: () -> Boolean,
    private val typeChoices: List<String>,
    private val state: HullModState,
    private val visualGroups: LinkedHashMap<String, SelectionVisualGroup<Highlight>>,
    private val table: UIPanelAPI,
    private val builder: HullModSidebarBuilder,
    private val filter: (Boolean) -> Unit,
    private val numberedGroups: Ref.ObjectRef<NumberedGroupControl.Handle?>,
    private val tags: UIPanelAPI,
) : () -> Unit {
    override fun invoke() {
        // typeControls must be set before this runs, or the !! throws a NullPointerException.
        // Labels are mapped from typeEntries in list order, so they line up with the entries the
        // choice and filter handlers receive.
        FilterGroupControl.mountLuna(
            parent = typeControls!!,
            cells = typeCells.cells,
            labels = typeEntries.map(HullModSidebarBuilder.TagEntry::label),
            bind = HullModSidebarTypeChoice(typeChoices, typeEntries, state, visualGroups),
            submit = HullModSidebarSubmitReference(typeActions),
            choose = HullModSidebarTypeSelect(typeEntries, typeChoices, state, table, builder, filter, visualGroups, numberedGroups, tags),
            create = HullModSidebarFilterButtonFactory,
            clickSound = true,
            canInteract = typeQualified,
        )
    }
}
