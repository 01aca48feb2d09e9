/*
 * Rebuilds the catalog's source tree. It saves the old tree's scroll, recomputes visible rows from
 * browser state, replaces the source slot's content with a new `ModSourceTree` wired to browser
 * callbacks, and then emits an observation event.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.CustomPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiTreeHandle
import calvavo.geometry.LayoutRect
import calvavo.sources.SourceChoices
import calvavo.sources.SourceTreeState
import calvavo.ui.controls.ModSourceTree
import calvavo.ui.controls.SearchControl
import calvavo.ui.layout.CatalogLayout
import calvavo.ui.layout.ResponsiveMetrics

internal class SourceRefresh(
    private val browser: TargetTestTargetBrowser,
    private val context: UiContentPreparation,
    private val source: LayoutRect,
    private val root: CustomPanelAPI,
    private val layout: Ref.ObjectRef<CatalogLayout.BrowserPlan>,
    private val metrics: ResponsiveMetrics,
    private val candidate: Ref.ObjectRef<UiTreeHandle?>,
    private val panelSearch: Ref.ObjectRef<SearchControl?>,
) : () -> Unit {
    override fun invoke() {
        // This runs before the replace so the outgoing tree can record its position, and it is
        // skipped on the first build when no tree exists.
        browser.tree?.saveScroll()
        // Rows are recomputed on every refresh, and the predicate reports a node as open unless
        // `SourceTreeState` marks it collapsed.
        val rows = SourceChoices.visibleRows(browser.state, browser.sources, "target-catalog") { node ->
            !SourceTreeState.isCollapsed(node, true)
        }
        // The plan is read through `layout.element` now, so the newest row height and gap apply.
        // `isActive` and `contentActive` are evaluated later on each call.
        browser.tree = browser.sourceSlot.replace(context.surface, source) { parent, lifetime ->
            ModSourceTree(
                parent,
                source.width,
                source.height,
                layout.element.sourceRowHeight,
                layout.element.sourceGap,
                root,
                browser.state,
                browser.sources,
                rows,
                "target-catalog",
                metrics,
                canInteract = { TargetTestTargetBrowser.active(browser, root, candidate) },
                contentActive = { context.isContentActive() },
                registerSurface = lifetime,
                refreshPresentation = { browser.sourceDirty = true },
                refreshResults = browser::resultsChanged,
            ).also {
                // `panelSearch` must be set before any refresh, or this throws the
                // `lateinit`-style exception.
                val control = panelSearch.element
                    ?: throw UninitializedPropertyAccessException("lateinit property panelSearch has not been initialized")
                it.usePanelReset(control.resetAction)
            }
        }
        // The scroller is read after the replace. `resultOffset` prefers its `yOffset` and falls
        // back to `browser.offset` when there is none, and `resultsRetained` holds only when
        // `browser.panel` is this exact root instance.
        val positioner = browser.scroller
        browser.observe(
            "target-catalog-source-updated",
            mapOf(
                "kind" to browser.kind.name,
                "view" to browser.state.sourceBrowse.view.name,
                "query" to browser.state.sourceBrowse.query,
                "resultOffset" to (positioner?.yOffset ?: browser.offset),
                "resultsRetained" to (browser.panel === root),
            ),
        )
    }
}
