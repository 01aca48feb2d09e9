/*
 * Refreshes the catalog's mounted rows after scrolling or layout changes. It computes the visible
 * index range of the filtered entries and compares it with the range stored in the shared
 * `visible` holder. It mounts only when the two differ, and the `Ref` holders carry mounted panels
 * and controls between calls.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.CustomPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiTreeHandle
import calvavo.diagnostics.ui.UiPerformance
import calvavo.game.ui.NativeControls
import calvavo.geometry.LayoutRect
import calvavo.ui.controls.FilterRow
import calvavo.ui.layout.CatalogLayout
import calvavo.ui.layout.ResponsiveMetrics

private class TargetTestRefreshWindow(
    private val context: UiContentPreparation,
    private val browser: TargetTestTargetBrowser,
    private val visible: Ref.ObjectRef<IntRange?>,
    private val filtered: List<TargetTestTargetCatalog.Entry>,
    private val scroll: NativeControls.ScrollContent,
    private val metrics: ResponsiveMetrics,
    private val positioned: Ref.BooleanRef,
    private val host: CustomPanelAPI,
    private val list: CustomPanelAPI,
    private val items: LayoutRect,
    private val root: CustomPanelAPI,
    private val mounted: Ref.ObjectRef<CustomPanelAPI?>,
    private val mountedControls: Ref.ObjectRef<FilterRow?>,
    private val candidate: Ref.ObjectRef<UiTreeHandle?>,
    private val grid: CatalogLayout.UniformGrid,
) : () -> Unit {
    override fun invoke() {
        // When content is inactive, nothing is measured and the stored range stays unchanged.
        if (!context.isContentActive()) return
        val range = UiPerformance.measure(browser, "catalog", UiPerformance.Operation.TARGET_CATALOG_VISIBLE_CHECK) {
            visibleRange(filtered, scroll, metrics, positioned, host, list, items, browser)
        }
        // Remount only when the visible slice of the catalog has changed.
        if (range != visible.element) {
            // The old range is taken before the mount step, which receives the `visible` holder.
            // For example, a stored 0..11 and a new 4..15 mount with previous 0..11.
            val previous = visible.element
            UiPerformance.measure(browser, "catalog", UiPerformance.Operation.TARGET_CATALOG_VISIBLE_MOUNT, {
                mountVisibleRange(previous, range, filtered, browser)
            }) {
                applyVisibleMount(scroll, host, context, root, range, mounted, browser, mountedControls, visible, candidate, filtered, grid, metrics)
            }
        }
    }
}
