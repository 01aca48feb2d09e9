/*
 * Holds the lease for the catalog results. When published, it gives the browser its refresh
 * callback, scroller and filtered entries. When closed, it takes them back only if they are still
 * its own. Enable, deactivate and reactivate calls go to the mounted filter row, if one exists.
 */
package calvavo.features.targettest

import kotlin.Unit
import kotlin.jvm.internal.Ref

import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.game.ui.NativeControls
import calvavo.ui.controls.FilterRow

internal class TargetTestCatalogLease(
    context: UiContentPreparation,
    private val mountedControls: Ref.ObjectRef<FilterRow?>,
    private val browser: TargetTestTargetBrowser,
    private val refreshWindow: () -> Unit,
    private val scroll: NativeControls.ScrollContent,
    private val filtered: List<TargetTestTargetCatalog.Entry>,
) : UiContentLease {
    override val contentHeight: Float = context.budget.height

    override fun setEnabled(value: Boolean) {
        mountedControls.element?.setEnabled(value)
    }

    override fun published() {
        // Publishing after the browser has closed throws IllegalStateException with this message.
        check(!browser.closed) { "target_catalog_results_retired" }
        browser.refreshItems = refreshWindow
        browser.scroller = scroll.scroller
        browser.displayedItems = filtered
    }

    override fun deactivate() {
        mountedControls.element?.deactivate()
    }

    override fun reactivate() {
        mountedControls.element?.reactivate()
    }

    override fun close() {
        // A newer lease may already have replaced refreshItems, and this identity check stops this
        // close from clearing that lease's state.
        if (browser.refreshItems === refreshWindow) {
            browser.refreshItems = null
            browser.scroller = null
            browser.displayedItems = null
        }
    }
}
