/*
 * Wraps a mounted item view so that callers drive it only through this handle. Every call forwards
 * to the driver. After close has run, the driver is null: updates then return CLOSED, the getters
 * return false or null, and the setters and other calls do nothing.
 */
package calvavo.api.ui

import calvavo.api.diagnostics.DiagnosticEventRef
import calvavo.ui.controls.MountedItemView

class ItemViewHandle private constructor(private var driver: MountedItemView?) :
    AutoCloseable {
    fun failureReference(): DiagnosticEventRef? = driver?.failureReference
    fun resize(value: UiBudget): UiUpdateStatus = driver?.resize(value) ?: UiUpdateStatus.CLOSED
    fun update(value: ItemSnapshot): UiUpdateStatus = driver?.update(value) ?: UiUpdateStatus.CLOSED
    @JvmOverloads
    fun update(
        value: ItemSnapshot,
        table: ItemTable,
        scroll: ItemScrollPolicy = ItemScrollPolicy.KEEP_ANCHOR
    ): UiUpdateStatus = driver?.update(value, table, scroll) ?: UiUpdateStatus.CLOSED
    fun updateMarkers(
        key: String, values: List<ItemMarker>, selected: Boolean, revision: Long
    ): UiUpdateStatus =
        driver?.updateMarkers(key, values, selected, revision) ?: UiUpdateStatus.CLOSED
    fun saveScroll(): ItemScrollState? = driver?.saveScroll()
    fun restoreScroll(value: ItemScrollState): UiUpdateStatus =
        driver?.restoreScroll(value) ?: UiUpdateStatus.CLOSED
    fun deactivate() {
        driver?.deactivate()
    }

    var isEnabled: Boolean
        get() = driver?.isEnabled ?: false
        set(value) {
            driver?.isEnabled = value
        }
    var isVisible: Boolean
        get() = driver?.isVisible ?: false
        set(value) {
            driver?.isVisible = value
        }
    fun reactivate() {
        driver?.reactivate()
    }

    override fun close() {
        driver?.close()
        // Clearing the reference makes a repeated close do nothing, so the view is not closed
        // twice.
        driver = null
    }

    companion object {
        /**
         * This is the only way to build a handle, and it is internal, so outside code only
         * receives handles.
         */
        internal fun create(driver: MountedItemView): ItemViewHandle = ItemViewHandle(driver)
    }
}
