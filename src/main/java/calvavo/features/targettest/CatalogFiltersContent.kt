/*
 * External content for the CATALOG_FILTERS port that captures everything needed to build the
 * filter area for one specific layout plan. All preparation is handed to
 * TargetTestWeaponBrowser.prepareFilters together with the preparation context.
 */
package calvavo.features.targettest

import kotlin.jvm.internal.Ref

import com.fs.starfarer.api.ui.CustomPanelAPI

import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.api.ui.UiTreeHandle
import calvavo.search.Flag
import calvavo.ui.layout.CatalogLayout
import calvavo.ui.layout.ResponsiveMetrics

internal class CatalogFiltersContent(
    private val nextLayout: CatalogLayout.BrowserPlan,
    private val root: CustomPanelAPI,
    private val browser: TargetTestWeaponBrowser,
    private val groups: List<CatalogLayout.FilterGroup>,
    private val sizeLabels: List<String>,
    private val metrics: ResponsiveMetrics,
    private val candidate: Ref.ObjectRef<UiTreeHandle?>,
    private val propertyGroups: List<List<Flag>>,
) : UiExternalContent {
    /**
     * Every call rebuilds from the same captured plan, so a new instance is needed whenever the
     * layout changes, as the visibility update does.
     */
    override fun prepare(context: UiContentPreparation): UiContentLease {
        return TargetTestWeaponBrowser.prepareFilters(
            root,
            browser,
            groups,
            sizeLabels,
            metrics,
            candidate,
            propertyGroups,
            context,
            nextLayout,
        )
    }
}
