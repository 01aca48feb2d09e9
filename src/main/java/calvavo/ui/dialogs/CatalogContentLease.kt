/*
 * Binds one rendered catalog results window to the shared browser through the content lease
 * lifecycle. Enable, activate, deactivate and reactivate go to whatever FilterRow activeCards
 * holds, and do nothing while it is null. published pushes this window's scroller, refresh
 * callback, entries and column count into the browser, and close withdraws them.
 */
package calvavo.ui.dialogs

import kotlin.jvm.internal.Ref
import calvavo.api.dialogs.CatalogEntry
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.game.ui.NativeControls
import calvavo.ui.controls.FilterRow

internal class CatalogContentLease(context: UiContentPreparation, private val activeCards: Ref.ObjectRef<FilterRow?>, private val browser: CatalogBrowser, private val scroll: NativeControls.ScrollContent, private val refreshWindow: () -> Unit, private val entries: List<CatalogEntry>, private val publishedColumns: Ref.IntRef, private val columns: Int) : UiContentLease {
    override val contentHeight = context.budget.height
    override fun setEnabled(value: Boolean) { activeCards.element?.setEnabled(value) }
    override fun activate() { activeCards.element?.syncSelection() }
    override fun published() {
        // Publishing after the browser has closed throws, so a retired window never writes browser
        // state.
        check(!browser.closed) { "catalog_results_retired" }
        browser.scroller = scroll.scroller
        browser.visibleRefresh = refreshWindow
        browser.displayedEntries = entries
        // The column count reaches the shared reference only when the window is published, not
        // when it is built.
        publishedColumns.element = columns
    }
    override fun deactivate() { activeCards.element?.deactivate() }
    override fun reactivate() { activeCards.element?.reactivate() }
    override fun saveState() = super.saveState()
    override fun close() {
        // Pending input is invalidated before the shared reference is cleared.
        activeCards.element?.invalidatePendingInput()
        activeCards.element = null
        // Only clear the browser state if it still points at this window's refresh.
        if (browser.visibleRefresh === refreshWindow) {
            browser.scroller = null
            browser.visibleRefresh = null
            browser.displayedEntries = null
        }
    }
}
