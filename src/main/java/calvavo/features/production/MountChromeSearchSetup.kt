/*
 * Builds the search field for the production source browser when its content area is prepared. It
 * then publishes the finished control through a shared mutable reference so that other code can
 * reach it. The field reads and writes the browse state's editor and query. Its change, cancel and
 * submit callbacks are small wrapper objects tied to that browse state or to this preparation
 * context.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.CustomPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiContentPreparation
import calvavo.search.SearchInputState
import calvavo.ui.controls.SearchControl
import calvavo.ui.controls.SearchKeyCommand
import calvavo.ui.input.InputBinding

private class MountChromeSearchSetup(
    private val input: Ref.ObjectRef<SearchControl>,
    private val browse: ProductionOrderSourceView.BrowseState,
    private val layout: ProductionOrderLayoutPlan,
    private val mainEditor: SearchInputState,
    private val popupHost: CustomPanelAPI,
    private val searchChanged: () -> Unit,
    private val resetAction: InputBinding<SearchKeyCommand>
) : (UiContentPreparation) -> Unit {
    override fun invoke(context: UiContentPreparation) {
        val handle = input
        val content = context.surface
        val width = context.budget.width
        val height = context.budget.height
        // The field fills the whole prepared budget, and the main editor is its only mode. The
        // mode selector is hidden, and Enter submits.
        val field = SearchControl(
            host = content,
            width = width,
            height = height,
            editor = browse.editor,
            onChange = BrowseSearchChange(browse, searchChanged),
            popupHost = popupHost,
            placeholderTextKey = "source.searchPlaceholder",
            active = true,
            query = browse.query,
            modeOptions = listOf(mainEditor),
            showModeSelector = false,
            metrics = layout.metrics,
            onCancel = ContextSearchCancel(context),
            onSubmit = SearchCommitHandler(context),
            submitOnEnter = true,
            onChanged = searchChanged
        )
        field.usePanelReset(resetAction)
        // The shared reference is filled only after the reset binding is attached, so whoever
        // reads it gets the fully configured field.
        handle.element = field
    }
}
