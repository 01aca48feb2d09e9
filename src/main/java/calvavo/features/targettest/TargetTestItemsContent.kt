/*
 * Adapts the browser's item list to UiExternalContent. Each prepare call goes to
 * TargetTestTargetBrowser.buildPrepareItems with the item rectangle, metrics, root panel and
 * candidate tree holder, and the lease that call returns is passed back unchanged.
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

internal class TargetTestItemsContent(
    private val browser: TargetTestTargetBrowser,
    private val items: LayoutRect,
    private val metrics: ResponsiveMetrics,
    private val root: CustomPanelAPI,
    private val candidate: Ref.ObjectRef<UiTreeHandle?>,
) : UiExternalContent {
    override fun prepare(context: UiContentPreparation): UiContentLease =
        TargetTestTargetBrowser.buildPrepareItems(
            browser, items, metrics, root, candidate, context,
        )
}
