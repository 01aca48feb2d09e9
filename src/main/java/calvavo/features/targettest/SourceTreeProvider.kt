/*
 * Supplies the mod source tree for a preparation context. It calls
 * TargetTestWeaponBrowser.build$prepareSource with the captured browser, root panel, layout
 * reference and the shared candidate and search references. It then returns the tree stored on the
 * browser, so the call must come before the read.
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

internal class SourceTreeProvider(
    private val browser: TargetTestWeaponBrowser,
    private val root: CustomPanelAPI,
    private val layout: Ref.ObjectRef<CatalogLayout.BrowserPlan>,
    private val metrics: ResponsiveMetrics,
    private val candidate: Ref.ObjectRef<UiTreeHandle?>,
    private val panelSearch: Ref.ObjectRef<SearchControl?>
) : Function1<UiContentPreparation, ModSourceTree> {
    override fun invoke(context: UiContentPreparation): ModSourceTree {
        TargetTestWeaponBrowser.prepareSource(
            browser,
            root,
            layout,
            metrics,
            candidate,
            panelSearch,
            context
        )
        // If build$prepareSource left browser.sourceTree null, checkNotNull throws
        // IllegalStateException instead of returning null.
        return checkNotNull(browser.sourceTree)
    }
}
