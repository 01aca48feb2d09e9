/*
 * Builds the source tree for the target browser when content is prepared. It delegates to
 * TargetTestTargetBrowser.buildPrepareSource with the shared layout, metrics and reference
 * holders. It then returns the tree that this call is expected to have stored on the browser.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.CustomPanelAPI

import kotlin.jvm.internal.Ref

import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiTreeHandle
import calvavo.ui.controls.ModSourceTree
import calvavo.ui.controls.SearchControl
import calvavo.ui.layout.CatalogLayout
import calvavo.ui.layout.ResponsiveMetrics

internal class TargetTestSourceTreeProvider(
    private val browser: TargetTestTargetBrowser,
    private val root: CustomPanelAPI,
    private val layout: Ref.ObjectRef<CatalogLayout.BrowserPlan>,
    private val metrics: ResponsiveMetrics,
    private val candidate: Ref.ObjectRef<UiTreeHandle?>,
    private val panelSearch: Ref.ObjectRef<SearchControl?>,
) : Function1<UiContentPreparation, ModSourceTree> {
    override fun invoke(provider: UiContentPreparation): ModSourceTree {
        TargetTestTargetBrowser.buildPrepareSource(
            browser, root, layout, metrics, candidate, panelSearch, provider,
        )
        // checkNotNull throws IllegalStateException if the build step left browser.tree null, so
        // preparation fails rather than returning a missing tree.
        return checkNotNull(browser.tree)
    }
}
