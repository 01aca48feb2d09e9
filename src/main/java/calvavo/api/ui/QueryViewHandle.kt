/*
 * Wraps a mounted query view so callers can query, update, focus and close it through one object.
 * Every call is forwarded to the driver while it is present. Once close clears the driver, methods
 * that return a status report UiUpdateStatus.CLOSED, text returns null, the flags read false, and
 * the remaining calls do nothing. Because the constructor is private and create is internal, only
 * module code can build a handle.
 */
package calvavo.api.ui

import calvavo.api.diagnostics.DiagnosticEventRef
import calvavo.ui.controls.MountedQueryView

class QueryViewHandle private constructor(
    private var driver: MountedQueryView?,
) : AutoCloseable {
    fun failureReference(): DiagnosticEventRef? = driver?.failureReference

    /**
     * Returns null both after close and when the driver itself yields null.
     */
    fun text() = driver?.text()

    fun submit(queryRevision: Long) =
        driver?.submit(queryRevision) ?: UiUpdateStatus.CLOSED

    fun update(value: QueryCandidates) =
        driver?.update(value) ?: UiUpdateStatus.CLOSED

    fun resize(input: UiBudget, visible: UiBudget) =
        driver?.resize(input, visible) ?: UiUpdateStatus.CLOSED

    fun replaceText(expectedQueryRevision: Long, text: String) =
        driver?.replaceText(expectedQueryRevision, text) ?: UiUpdateStatus.CLOSED

    fun focus() {
        driver?.focus()
    }

    fun clear() {
        driver?.clear()
    }

    fun complete(activation: QueryActivation, text: String) =
        driver?.complete(activation, text) ?: UiUpdateStatus.CLOSED

    fun deactivate() {
        driver?.deactivate()
    }

    /**
     * Setting this after close is silently ignored.
     */
    var isEnabled: Boolean
        get() = driver?.isEnabled() ?: false
        set(value) {
            driver?.setEnabled(value)
        }

    var isVisible: Boolean
        get() = driver?.isVisible() ?: false
        set(value) {
            driver?.setVisible(value)
        }

    fun reactivate() {
        driver?.reactivate()
    }

    /**
     * Calling close twice is harmless, because the second call finds no driver.
     */
    override fun close() {
        driver?.close()
        // Dropping the reference makes every later call take its closed fallback.
        driver = null
    }

    companion object {
        internal fun create(driver: MountedQueryView) = QueryViewHandle(driver)
    }
}
