/*
 * Runs as a scroll refresh callback for a catalog browser's card grid. It turns the current scroll
 * position into a range of entry indices and does further work only when that range differs from
 * the one stored in the shared Ref. Layout plan, card height, mounted panel and last range are all
 * held in Ref holders, so each call reads their live values. Any new range, together with those
 * holders, is handed to a mount step that runs under a timed performance probe.
 */
package calvavo.ui.dialogs

import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref
import calvavo.api.dialogs.CatalogEntry
import calvavo.api.ui.UiContentPreparation
import calvavo.diagnostics.ui.UiPerformance
import calvavo.game.ui.NativeControls
import calvavo.game.ui.NativeWingCatalogItem
import calvavo.ui.controls.FilterRow
import calvavo.ui.layout.CatalogLayout
import calvavo.ui.layout.ResponsiveMetrics

// Recomputes the visible card range and remounts the cards when that range changes.
internal class CatalogBrowserRefreshWindow(
    private val context: UiContentPreparation,
    private val positioned: Ref.BooleanRef,
    private val host: CustomPanelAPI,
    private val list: CustomPanelAPI,
    private val plan: Ref.ObjectRef<CatalogLayout.BrowserPlan?>,
    private val scroll: NativeControls.ScrollContent,
    private val browser: CatalogBrowser,
    private val entries: List<CatalogEntry>,
    private val columns: Int,
    private val cardHeight: Ref.FloatRef,
    private val cardGap: Float,
    private val range: Ref.ObjectRef<IntRange?>,
    private val next: CustomPanelAPI,
    private val metrics: ResponsiveMetrics,
    private val mounted: Ref.ObjectRef<CustomPanelAPI?>,
    private val activeCards: Ref.ObjectRef<FilterRow?>,
    private val retained: LinkedHashMap<Int, ButtonAPI>,
    private val grid: CatalogLayout.UniformGrid,
    private val values: Map<String, String>,
    private val valueHeight: Float,
    private val nativeValueExtra: Float,
    private val firstWing: Ref.ObjectRef<Pair<String, NativeWingCatalogItem.Preview>?>
) : () -> Unit {
    override fun invoke() {
        // Returns at once while the owning content is inactive, so a callback fired after
        // deactivation never remounts cards.
        if (!context.isContentActive()) {
            return
        }
        // Once positioned, the offset comes from on-screen geometry plus the scroller's offset.
        // Before that, or when there is no scroller, the browser's own offset is used.
        val offset = if (positioned.element) {
            // The plan must be set whenever this runs, because both this line and the range
            // calculation dereference it with !!.
            val contentHeight = plan.element!!.items.height
            CatalogLayout.contentOffset(
                viewportY = host.position.y,
                viewportHeight = host.position.height,
                contentY = list.position.y,
                contentHeight = contentHeight,
                fallback = scroll.scroller?.yOffset ?: browser.offset
            )
        } else browser.offset
        // The viewport height here is the plan's item area height, not the host panel's height.
        val nextRange = CatalogLayout.visibleRange(
            count = entries.size,
            columns = columns,
            rowHeight = cardHeight.element,
            gap = cardGap,
            offset = offset,
            viewport = plan.element!!.items.height
        )
        // IntRange equality compares bounds, so a scroll that keeps the same rows in view does
        // nothing. The first call always mounts, because a null stored range never equals a real
        // one.
        if (nextRange != range.element) {
            UiPerformance.measure(browser, "catalog", UiPerformance.Operation.CATALOG_VISIBLE_MOUNT,
                CatalogBrowserVisibleEntries(entries, nextRange),
                CatalogBrowserMountCards(
                    scroll, host, context, next, nextRange, metrics, mounted, activeCards, range,
                    browser, retained, entries, grid, values, valueHeight, cardGap, nativeValueExtra, firstWing
                )
            )
        }
    }
}
