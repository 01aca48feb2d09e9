/*
 * Supplies the catalog filters area by passing the preparation context to buildPrepareFilters
 * along with the captured groups, facets, definitions and browser. The plan is read from
 * layout.element on each prepare call, not at construction, so after a visibility update stores a
 * rebuilt plan, later preparations lay out against it. The candidate holder is also passed as a
 * holder, so the builder sees the current tree handle.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.CustomPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.api.ui.UiTreeHandle
import calvavo.features.production.ProductionOrderExtraFilters
import calvavo.ui.layout.CatalogLayout
import calvavo.ui.layout.ResponsiveMetrics

internal class TargetTestTargetBrowserFiltersContent(
    private val layout: Ref.ObjectRef<CatalogLayout.BrowserPlan>,
    private val root: CustomPanelAPI,
    private val groups: List<CatalogLayout.FilterGroup>,
    private val facets: List<String?>,
    private val definitions: List<ProductionOrderExtraFilters.Definition>,
    private val browser: TargetTestTargetBrowser,
    private val candidate: Ref.ObjectRef<UiTreeHandle?>,
    private val metrics: ResponsiveMetrics
) : UiExternalContent {
    override fun prepare(context: UiContentPreparation): UiContentLease =
        TargetTestTargetBrowser.buildPrepareFilters(
            root,
            groups,
            facets,
            definitions,
            browser,
            candidate,
            metrics,
            context,
            layout.element
        )
}
