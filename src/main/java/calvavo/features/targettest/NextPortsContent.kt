/*
 * Defers building the filter section for the next layout until the UI framework prepares the
 * content. prepare forwards the root panel, filter groups, facets, extra-filter definitions,
 * browser, shared tree reference and metrics to buildPrepareFilters. The framework's preparation
 * object and the layout plan go last, and prepare returns the lease that buildPrepareFilters
 * yields.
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

/**
 * External content that prepares the filter section of the next layout.
 */
internal class NextPortsContent(
    private val nextLayout: CatalogLayout.BrowserPlan,
    private val root: CustomPanelAPI,
    private val groups: List<CatalogLayout.FilterGroup>,
    private val facets: List<String?>,
    private val definitions: List<ProductionOrderExtraFilters.Definition>,
    private val browser: TargetTestTargetBrowser,
    private val candidate: Ref.ObjectRef<UiTreeHandle?>,
    private val metrics: ResponsiveMetrics
) : UiExternalContent {
    /**
     * The argument order differs from the constructor's field order, so keep it aligned with
     * buildPrepareFilters when changing either.
     */
    override fun prepare(it: UiContentPreparation): UiContentLease =
        TargetTestTargetBrowser.buildPrepareFilters(root, groups, facets, definitions, browser,
            candidate, metrics, it, nextLayout)
}
