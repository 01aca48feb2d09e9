/*
 * Forwards each call to a mounted choice control until closed; afterwards update reports CLOSED,
 * queries return false and other calls do nothing.
 */
package calvavo.api.ui

import calvavo.ui.controls.MountedChoiceControl

/** Caller handle for a mounted choice control; inert once closed. */
class ChoiceHandle internal constructor(private var driver: MountedChoiceControl?) : AutoCloseable {
    fun update(value: ChoiceSnapshot): UiUpdateStatus = driver?.update(value) ?: UiUpdateStatus.CLOSED
    fun deactivate() { driver?.deactivate() }
    fun setEnabled(value: Boolean) { driver?.isEnabled = value }
    fun isEnabled(): Boolean = driver?.isEnabled ?: false
    fun setVisible(value: Boolean) { driver?.isVisible = value }
    fun isVisible(): Boolean = driver?.isVisible ?: false
    fun reactivate() { driver?.reactivate() }
    /**
     * Clearing driver after closing makes repeated close calls do nothing.
     */
    override fun close() { driver?.close(); driver = null }
}
