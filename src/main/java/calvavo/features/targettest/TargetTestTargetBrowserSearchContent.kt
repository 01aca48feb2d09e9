/*
 * Supplies the catalog search area by passing the preparation context to buildPrepareSearch
 * together with the browser, root and metrics. The candidate and panelSearch ObjectRef holders are
 * passed as holders rather than as their contents, so the builder works with whatever tree handle
 * and search control they hold at the moment prepare runs.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.CustomPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.api.ui.UiTreeHandle
import calvavo.ui.controls.SearchControl
import calvavo.ui.layout.ResponsiveMetrics

internal class TargetTestTargetBrowserSearchContent(
    private val metrics: ResponsiveMetrics,
    private val browser: TargetTestTargetBrowser,
    private val root: CustomPanelAPI,
    private val candidate: Ref.ObjectRef<UiTreeHandle?>,
    private val panelSearch: Ref.ObjectRef<SearchControl?>
) : UiExternalContent {
    override fun prepare(context: UiContentPreparation): UiContentLease =
        TargetTestTargetBrowser.buildPrepareSearch(
            metrics,
            browser,
            root,
            candidate,
            panelSearch,
            context
        )
}
