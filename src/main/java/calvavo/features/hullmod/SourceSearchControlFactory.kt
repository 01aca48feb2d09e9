/*
 * Builds the search field for the source list each time it is invoked. The field's text is tied to
 * state.sourceBrowse.query, and the presentation refresh runs whenever the query changes or is
 * cleared. The refresh is read through the Ref at each call, so it can be assigned after this
 * factory is built. Interaction needs the surface and the sourceSearch page to allow it and the
 * panel mode to be ENHANCED. Preparation needs the surface ready and the page content active.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.CustomPanelAPI

import kotlin.jvm.internal.Ref

import calvavo.configuration.PanelTakeoverMode
import calvavo.configuration.RefitSettings
import calvavo.search.SearchInputState
import calvavo.ui.controls.SearchControl
import calvavo.ui.layout.ResponsiveMetrics

internal class SourceSearchControlFactory(
    private val page: HullModSidebarPageView.Prepared,
    private val custom: CustomPanelAPI?,
    private val state: HullModState,
    private val fixedWidth: Float,
    private val rowHeight: Float,
    private val sourceSearchState: SearchInputState,
    private val buttonMetrics: ResponsiveMetrics,
    private val refreshSourcePresentation: Ref.ObjectRef<() -> Unit>,
    private val surface: HullModSidebarBuilder.Surface
) : () -> SearchControl {
    /**
     * The non-null assertion on custom throws if it is null when the control is built.
     */
    override fun invoke(): SearchControl = SearchControl(
        page.get("sourceSearch").surface,
        fixedWidth,
        rowHeight,
        sourceSearchState,
        {
            // Clearing resets both the input buffer and the stored query, so the two agree before
            // the refresh reads them.
            sourceSearchState.currentSearch = ""
            state.sourceBrowse.query = ""
            refreshSourcePresentation.element()
        },
        custom!!,
        placeholderKey = "source.searchPlaceholder",
        plainText = true,
        initialPlainSubmitted = state.sourceBrowse.query,
        focusPeers = listOf(state.input),
        metrics = buttonMetrics,
        canInteract = {
            surface.canInteract() &&
                page.get("sourceSearch").canInteract() &&
                RefitSettings.effectiveHullModPanelMode == PanelTakeoverMode.ENHANCED
        },
        contentActive = { surface.canPrepare() && page.get("sourceSearch").contentActive() },
        changed = {
            state.sourceBrowse.query = sourceSearchState.currentSearch
            refreshSourcePresentation.element()
        },
    )
}
