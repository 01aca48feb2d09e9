/*
 * Holds at most one target id awaiting a reorder: changed records it, and flush hands it back once
 * the caller reports it is no longer pressed or hovered.
 */
package calvavo.features.picker

/** One dirty target whose reorder waits until its control is no longer in use. */
internal class DeferredTierOrder {
    private var target: String? = null

    val pending: Boolean
        get() = target != null

    fun changed(id: String) {
        // A later call replaces any earlier id, so only the most recent target is ever flushed.
        target = id
    }

    /**
     * Returns true once for a pending target and clears it. While the scope is active, the target stays pending
     * as long as the button is pressed or the target is hovered.
     */
    fun flush(hover: String?, pressed: Boolean, scopeActive: Boolean): Boolean {
        val id = target
        if (id == null) return false

        // Still in use: wait for release and for the pointer to leave the target.
        if (scopeActive && (pressed || hover == id)) return false
        target = null
        return true
    }
}
