/*
 * Remembers owners whose takeover was rejected, and permits answers whether a new attempt may go
 * ahead.
 */
package calvavo.game.ui

import java.util.WeakHashMap

class NativeTakeoverGate<K : Any>(
    val boundary: TakeoverRetryBoundary,
) {
    /**
     * Weak keys let owners that are garbage-collected drop out without being removed explicitly.
     */
    private val blocked = WeakHashMap<K, Any?>()

    /**
     * A blocked owner passes again only under CONTRACT_CHANGE, and only with a different contract:
     * after rejecting with A, permits(owner, B) is true but permits(owner, A) stays false.
     */
    fun permits(owner: K, contract: Any? = null): Boolean = !blocked.containsKey(owner) ||
        boundary == TakeoverRetryBoundary.CONTRACT_CHANGE && blocked[owner] != contract

    fun reject(owner: K, contract: Any? = null) {
        blocked[owner] = if (boundary == TakeoverRetryBoundary.CONTRACT_CHANGE) contract else null
    }

    fun remove(owner: K) {
        blocked.remove(owner)
    }

    fun retainOwners(owners: Collection<K>) {
        blocked.keys.toList()
            .filterNot(owners::contains)
            .forEach(blocked::remove)
    }

    fun clear() {
        blocked.clear()
    }
}
