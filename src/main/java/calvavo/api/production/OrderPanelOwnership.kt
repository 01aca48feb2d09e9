/*
 * Tracks which owner has claimed each production picker delegate, holding delegates weakly so
 * collected ones drop out. `reserve` registers a delegate and returns a Reservation whose `close`
 * removes it. `ownerOf` and `hasReservations` read the same list, all under the object's lock.
 */
package calvavo.api.production

import com.fs.starfarer.api.campaign.CustomProductionPickerDelegate
import java.lang.ref.WeakReference

object OrderPanelOwnership {
    private val entries = mutableListOf<Entry>()

    @JvmStatic
    @Synchronized
    fun reserve(delegate: CustomProductionPickerDelegate, owner: String): Reservation {
        require(owner.isNotBlank()) { "Owner must not be blank" }
        entries.removeAll { it.delegate.get() == null }
        // A delegate holds at most one reservation, so reserving the same instance again throws
        // until the first Reservation is closed.
        check(entries.none { it.delegate.get() === delegate }) { "Delegate already reserved" }
        check(entries.size < 256) { "Too many active order reservations" }
        val token = Any()
        entries += Entry(delegate, owner, token)
        return Reservation(token)
    }

    @Synchronized internal fun ownerOf(delegate: CustomProductionPickerDelegate?) = delegate?.let { entries.firstOrNull { e -> e.delegate.get() === it }?.owner }
    @Synchronized internal fun hasReservations(): Boolean { entries.removeAll { it.delegate.get() == null }; return entries.isNotEmpty() }
    @Synchronized
    private fun release(token: Any) { entries.removeAll { it.token === token || it.delegate.get() == null } }

    private class Entry(delegate: CustomProductionPickerDelegate, val owner: String, val token: Any) {
        val delegate = WeakReference(delegate)
    }

    class Reservation(private val token: Any) : AutoCloseable {
        override fun close() = release(token)
    }
}
