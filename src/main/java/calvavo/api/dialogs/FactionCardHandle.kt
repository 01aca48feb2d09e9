/*
 * Wraps a mounted faction card so callers can send updates and release it. Once closed, updates
 * return CLOSED without touching the card.
 */
package calvavo.api.dialogs

import calvavo.api.ui.UiUpdateStatus
import calvavo.ui.controls.MountedFactionCard

class FactionCardHandle private constructor(private var driver: MountedFactionCard?) : AutoCloseable {
    fun update(entry: FactionEntry, selected: Boolean, revision: Long): UiUpdateStatus =
        driver?.update(entry, selected, revision) ?: UiUpdateStatus.CLOSED
    /**
     * Nulling the driver after closing it makes repeat close calls do nothing.
     */
    override fun close() { driver?.close(); driver = null }
    companion object {
        internal fun create(driver: MountedFactionCard) = FactionCardHandle(driver)
    }
}
