/*
 * Leases a result grid's content to the UI host. It reports a fixed height and forwards enable,
 * deactivate and reactivate to the mounted filter row. On publish it installs its refresh
 * callback, scroller and entries on the browser and fills the shared column-count and grid-rect
 * holders. On close it removes those browser values only if its own refresh callback is still the
 * installed one, so closing an older lease leaves a newer lease's values in place.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.loading.WeaponSpecAPI

import kotlin.jvm.internal.Ref

import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.game.ui.NativeControls
import calvavo.geometry.LayoutRect
import calvavo.ui.controls.FilterRow
import calvavo.ui.layout.CatalogLayout

internal class ResultLease(
        context: UiContentPreparation,
        private val mountedControls: Ref.ObjectRef<FilterRow?>,
        private val browser: TargetTestWeaponBrowser,
        private val refreshWindow: () -> Unit,
        private val cleanScroll: NativeControls.ScrollContent,
        private val entries: List<WeaponSpecAPI>,
        private val columnCount: Ref.IntRef,
        private val columns: Int,
        private val gridRect: Ref.ObjectRef<LayoutRect?>,
        private val grid: CatalogLayout.UniformGrid
) : UiContentLease {
    /**
     * The height is captured once from the budget at construction and does not follow later budget
     * changes.
     */
    private val height = context.budget.height

    public override val contentHeight: Float
        get() = height

    public override fun setEnabled(value: Boolean) {
        // While no row is mounted, enable, deactivate and reactivate do nothing.
        mountedControls.element?.setEnabled(value)
    }

    public override fun published() {
        // Publishing after the browser has closed throws IllegalStateException before any field is
        // written.
        check(!browser.closed) { "weapon_catalog_results_retired" }
        browser.refreshVisibleItems = refreshWindow
        browser.resultScroller = cleanScroll.scroller
        browser.displayedItems = entries
        columnCount.element = columns
        gridRect.element = grid.rect
    }

    public override fun deactivate() {
        mountedControls.element?.deactivate()
    }

    public override fun reactivate() {
        mountedControls.element?.reactivate()
    }

    public override fun close() {
        // The holders for column count and grid rect are left as they are on close.
        if (browser.refreshVisibleItems === refreshWindow) {
            browser.refreshVisibleItems = null
            browser.resultScroller = null
            browser.displayedItems = null
        }
    }
}
