/*
 * Wraps item-grid preparation as a UiExternalContent. It passes the fixed items box and list
 * height, along with the browser, metrics, root panel and shared references, to
 * TargetTestWeaponBrowser.build$prepareItems.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.CustomPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.api.ui.UiTreeHandle
import calvavo.geometry.LayoutRect
import calvavo.ui.layout.ResponsiveMetrics

internal class ItemsPortContent(
    private val itemsBox: LayoutRect,
    private val listHeight: Float,
    private val browser: TargetTestWeaponBrowser,
    private val metrics: ResponsiveMetrics,
    private val root: CustomPanelAPI,
    private val candidate: Ref.ObjectRef<UiTreeHandle?>,
    private val columnCount: Ref.IntRef,
    private val gridRect: Ref.ObjectRef<LayoutRect?>
) : UiExternalContent {
    override fun prepare(context: UiContentPreparation): UiContentLease {
        // columnCount and gridRect are passed as mutable refs, so any value the preparation stores
        // in them is seen by every other holder of the same refs.
        return TargetTestWeaponBrowser.prepareItems(
            itemsBox,
            listHeight,
            browser,
            metrics,
            root,
            candidate,
            columnCount,
            gridRect,
            context
        )
    }
}
