/*
 * Builds the hull-mod sidebar's search control on demand, as a function object that a caller
 * invokes when the control is needed. Every collaborator is captured at construction and read only
 * when invoke runs, so the page, state and panels must exist by then. Selection and filter changes
 * from the control go to the action objects built here, and both access gates consult the surface
 * and page afresh on every check.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref
import calvavo.search.SearchInputState
import calvavo.ui.controls.NumberedGroupControl
import calvavo.ui.controls.SearchControl
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.style.LunaTreeStyle

/**
 * invoke requires custom to be non-null and throws otherwise; numberedGroups is a shared
 * reference, so the selection action sees any later handle stored in it.
 */
internal class HullModSearchControlProvider(
    private val page: HullModSidebarPageView.Prepared,
    private val hMetrics: ResponsiveMetrics,
    private val state: HullModState,
    private val custom: CustomPanelAPI?,
    private val fixedWidth: Float,
    private val buttonMetrics: ResponsiveMetrics,
    private val dialog: UIPanelAPI,
    private val table: UIPanelAPI,
    private val builder: HullModSidebarBuilder,
    private val filter: (Boolean) -> Unit,
    private val surface: HullModSidebarBuilder.Surface,
    private val visualGroups: LinkedHashMap<String, SelectionVisualGroup<LunaTreeStyle.Highlight>>,
    private val numberedGroups: Ref.ObjectRef<NumberedGroupControl.Handle?>,
    private val tags: UIPanelAPI,
) : () -> SearchControl {

    /**
     * The control is drawn on the "search" page entry's surface, fixedWidth wide and one hMetrics
     * row tall, editing state.input with the source-browse editor as its source control. The
     * filter callback reaches both the selection action and the filter-change action.
     */
    override fun invoke(): SearchControl =
        SearchControl(
            page.get("search").surface,
            fixedWidth,
            hMetrics.rowHeight,
            state.input,
            SearchClearFilters(
                state,
                dialog,
                table,
                builder,
                filter,
                visualGroups,
                numberedGroups,
                tags
            ),
            custom!!,
            focusPeers = listOf(state.sourceBrowse.editor),
            metrics = buttonMetrics,
            contentActive = SearchCanPrepare(
                surface, page
            ),
            canInteract = SearchCanInteract(
                surface, page
            ),
            changed = SearchFilterOn(
                filter
            ),
        )
}
