/*
 * Builds the source tree for the target-test catalog when the source slot asks for one. The slot
 * passes in a staging panel and a register callback. The factory reads row sizes from the shared
 * layout plan and gives the tree the browser's state and sources. It also wires collapse,
 * scroll-reset, refresh and dismiss actions built from the same browser. The shared refs are read
 * when the slot calls the factory, not when the factory is created, so the layout plan and the
 * panel search must be set before that call.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.CustomPanelAPI

import kotlin.jvm.internal.Ref

import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiTreeHandle
import calvavo.geometry.LayoutRect
import calvavo.ui.controls.ModSourceTree
import calvavo.ui.controls.SearchControl
import calvavo.ui.layout.CatalogLayout
import calvavo.ui.layout.ResponsiveMetrics

internal class SourceTreeFactory(
    private val sourceBox: LayoutRect,
    private val sourceHeight: Float,
    private val layout: Ref.ObjectRef<CatalogLayout.BrowserPlan>,
    private val root: CustomPanelAPI,
    private val browser: TargetTestWeaponBrowser,
    private val sourceRows: Int,
    private val metrics: ResponsiveMetrics,
    private val context: UiContentPreparation,
    private val candidate: Ref.ObjectRef<UiTreeHandle?>,
    private val panelSearch: Ref.ObjectRef<SearchControl?>,
) : (CustomPanelAPI, (CustomPanelAPI) -> Unit) -> ModSourceTree {
    /**
     * Builds the source tree inside the staging panel and hooks it up to the
     * reset action of the panel search.
     */
    override fun invoke(
        staging: CustomPanelAPI,
        register: (CustomPanelAPI) -> Unit,
    ): ModSourceTree {
        // Row height and gap come from whatever plan the layout ref holds at this moment. The
        // non-null assertion throws if no plan has been stored yet.
        val tree =
            ModSourceTree(
                root = staging,
                width = sourceBox.width,
                height = sourceHeight,
                rowHeight = layout.element!!.sourceRowHeight,
                rowGap = layout.element!!.sourceGap,
                owner = root,
                state = browser.state,
                sources = browser.sources,
                rows = sourceRows,
                baseQuery = "target-test-catalog",
                metrics = metrics,
                toggleCollapse = ToggleSourceCollapse(browser),
                resetScroll = ResetSourceScroll(browser),
                refresh =
                    RefreshSourceTree(
                        browser = browser,
                        root = root,
                        candidate = candidate,
                    ),
                dismiss = DismissSourceTree(context),
                register = register,
            )
        // The panel search is checked only after the tree is built, so if it is missing the throw
        // comes after construction, with a lateinit-style message.
        val search =
            panelSearch.element
                ?: throw UninitializedPropertyAccessException("lateinit property panelSearch has not been initialized")
        // Hands the search's reset action to the tree before the tree goes back to the slot.
        tree.usePanelReset(search.resetAction)
        return tree
    }
}
