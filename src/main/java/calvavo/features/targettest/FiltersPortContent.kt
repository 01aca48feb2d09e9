/*
 * Wraps filter-port preparation as a UiExternalContent. prepare passes the captured root panel,
 * browser, filter groups, size labels, metrics, shared candidate reference and property flag
 * groups to TargetTestWeaponBrowser.build$prepareFilters. The arguments are passed in a different
 * order from the constructor's.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.CustomPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.api.ui.UiTreeHandle
import calvavo.search.Flag
import calvavo.ui.layout.CatalogLayout
import calvavo.ui.layout.ResponsiveMetrics

internal class FiltersPortContent(
    private val layout: Ref.ObjectRef<CatalogLayout.BrowserPlan>,
    private val root: CustomPanelAPI,
    private val browser: TargetTestWeaponBrowser,
    private val groups: List<CatalogLayout.FilterGroup>,
    private val sizeLabels: List<String>,
    private val metrics: ResponsiveMetrics,
    private val candidate: Ref.ObjectRef<UiTreeHandle?>,
    private val propertyGroups: List<List<Flag>>
) : UiExternalContent {
    override fun prepare(preparation: UiContentPreparation): UiContentLease {
        // layout.element is read at prepare time, not at construction, so a plan put into the
        // shared ref before preparation is the one passed on.
        return TargetTestWeaponBrowser.prepareFilters(
            root,
            browser,
            groups,
            sizeLabels,
            metrics,
            candidate,
            propertyGroups,
            preparation,
            layout.element
        )
    }
}
