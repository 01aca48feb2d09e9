/*
 * Wraps a mounted filter region so callers can swap candidates, toggle enabled and visible state,
 * and deactivate or reactivate it, until close drops the region.
 */
package calvavo.api.search

import calvavo.ui.controls.MountedFilterRegion

/** Mounted structured filter presenter. */
class FilterMount private constructor(
    private var driver: MountedFilterRegion?,
) : AutoCloseable {
    /**
     * Reports CLOSED once close has cleared the driver.
     */
    val status: FilterMountStatus get() = driver?.status() ?: FilterMountStatus.CLOSED

    /**
     * Like the other mutators, this throws IllegalStateException after close.
     */
    fun replaceCandidates(entries: List<FilterEntry>) {
        checkNotNull(driver).replaceCandidates(entries)
    }

    fun setEnabled(enabled: Boolean) { checkNotNull(driver).setEnabled(enabled) }
    val isEnabled: Boolean get() = driver?.isEnabled ?: false
    fun setVisible(visible: Boolean) { checkNotNull(driver).setVisible(visible) }
    val isVisible: Boolean get() = driver?.isVisible ?: false

    /**
     * Unlike reactivate, this silently does nothing after close.
     */
    fun deactivate() { driver?.deactivate() }
    fun reactivate() { checkNotNull(driver).reactivate() }

    /**
     * Repeated calls return early, so the region is closed only once.
     */
    override fun close() {
        val live = driver ?: return
        live.close()
        driver = null
    }

    companion object {
        internal fun create(driver: MountedFilterRegion): FilterMount = FilterMount(driver)
    }
}
