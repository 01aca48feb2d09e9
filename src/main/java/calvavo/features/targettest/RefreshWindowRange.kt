/*
 * Computes which filtered entries fall inside the visible part of the catalog list. It uses the
 * item count, the column count for the content width, the item height from the row metrics, half
 * the content gap and the current scroll offset.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.CustomPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.game.ui.NativeControls
import calvavo.geometry.LayoutRect
import calvavo.ui.layout.CatalogLayout
import calvavo.ui.layout.ResponsiveMetrics

private class RefreshWindowRange(
    private val filtered: List<TargetTestTargetCatalog.Entry>,
    private val scroll: NativeControls.ScrollContent,
    private val metrics: ResponsiveMetrics,
    private val positioned: Ref.BooleanRef,
    private val host: CustomPanelAPI,
    private val list: CustomPanelAPI,
    private val items: LayoutRect,
    private val browser: TargetTestTargetBrowser,
) : () -> IntRange {
    override fun invoke(): IntRange = CatalogLayout.visibleRange(
        filtered.size,
        CatalogLayout.columns(scroll.contentWidth),
        CatalogLayout.itemHeight(metrics.rowHeight),
        metrics.contentGap / 2f,
        if (positioned.element) {
            // Once layout is positioned, the offset is derived from the host and list positions
            // and the scroller's yOffset, falling back to browser.offset when there is no
            // scroller. Before that, browser.offset is used directly.
            CatalogLayout.contentOffset(
                host.position.y,
                host.position.height,
                list.position.y,
                items.height,
                scroll.scroller?.yOffset ?: browser.offset,
            )
        } else browser.offset,
        items.height,
    )
}
