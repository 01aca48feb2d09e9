/*
 * Builds a search toolbar. It measures the clear-button label and lets SearchToolbarLayout split
 * the bounds into an input rectangle and a clear rectangle. It then creates a SearchControl sized
 * to the first and a FilterRow action button sized to the second, and places both on the parent.
 * The button runs the control's own reset action, so clearing always goes through the control.
 * Both pieces share the same interaction, activity and admission callbacks.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.api.ui.UiInputAdmission
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.search.SearchInputState
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.layout.SearchToolbarLayout
import calvavo.ui.style.Typography

/** Mounts the search field and its clear button within the given bounds. */
internal object SearchToolbar {
    /**
     * contentActive defaults to canInteract, so without an explicit value both gates give the same
     * answer.
     */
    fun mount(
        parent: UIPanelAPI,
        bounds: LayoutRect,
        gap: Float,
        state: SearchInputState,
        peers: List<SearchInputState>,
        metrics: ResponsiveMetrics,
        reset: () -> Unit,
        changed: () -> Unit,
        popupHost: UIPanelAPI = parent,
        canInteract: () -> Boolean = { true },
        contentActive: () -> Boolean = canInteract,
        inputAdmission: (() -> UiInputAdmission)? = null
    ): SearchToolbarContent {
        val resetText = I18n.text("filters.clear")
        val plan = SearchToolbarLayout.measure(
            bounds, Typography.measure(resetText, "filter"), gap
        )
        val searchWidth = plan.input.width; val searchHeight = plan.input.height
        val search = SearchControl(
            parent, searchWidth, searchHeight, state, reset,
            popupHost, focusPeers = peers, metrics = metrics,
            canInteract = canInteract, contentActive = contentActive,
            inputAdmission = inputAdmission, changed = changed
        )
        search.panel.position.inTL(plan.input.x, plan.input.y)

        // The row takes the parent as its own host instead of popupHost.
        val resetRow = FilterRow(
            parent, plan.clear.width, plan.clear.height, parent,
            false, canInteract = canInteract, contentActive = contentActive,
            inputAdmission = inputAdmission
        )
        resetRow.panel.position.inTL(plan.clear.x, plan.clear.y)
        resetRow.renderActionButton(
            LayoutRect(0f, 0f, plan.clear.width, plan.clear.height),
            FilterRow.ButtonSpec(resetText),
            search.resetAction
        )
        // The reported height is the full bounds height, not the input rectangle's.
        return SearchToolbarContent(search, resetRow, bounds.height)
    }
}
