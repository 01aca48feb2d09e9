/*
 * Throttles production-order discovery after a miss. For three seconds, retries are refused while
 * the recorded revision and the root objects are unchanged. Roots are compared by identity and
 * held weakly.
 */
package calvavo.features.production

import com.fs.starfarer.api.campaign.CoreUITabId
import java.lang.ref.WeakReference

class ProductionOrderDiscoveryBackoff {
    private var roots: List<WeakReference<Any>> = emptyList()
    private var revision: Int? = null
    private var deadline: Long = 0L

    // Refuses only while the same roots and revision were recorded as a miss before the deadline.
    fun permits(current: List<Any>, revision: Int?, now: Long): Boolean {
        // Any of these allows a retry: no revision, a passed deadline, a changed revision or a
        // different root count.
        if (revision == null || now >= deadline || this.revision != revision ||
                roots.size != current.size) {
            return true
        }
        // A collected root reads as null, so it never matches and permits a retry.
        return roots.indices.any { roots[it].get() !== current[it] }
    }

    // Identity revision of the context roots and their children (RevisionHasher); null if unreadable.
    fun revision(context: List<Any>, coreTab: CoreUITabId?): Int? = RevisionHasher(context, coreTab)()

    fun rememberMiss(current: List<Any>, revision: Int, now: Long) {
        // Weak references let recorded roots be garbage-collected.
        roots = current.map(::WeakReference)
        this.revision = revision
        // A miss at now = 10_000_000_000 blocks matching retries until now reaches 13_000_000_000.
        deadline = now + MISS_COOLDOWN_NANOS
    }

    fun defer(
            current: List<Any>,
            revision: Int?,
            now: Long,
            candidateCount: Int,
            ownsActive: Boolean,
            purchaseOpen: Boolean
    ): Boolean {
        // Defers only when nothing was found, nothing active is owned, purchase is closed and the
        // cooldown refuses.
        return candidateCount == 0 && !ownsActive && !purchaseOpen &&
                !permits(current, revision, now)
    }

    fun clear() {
        roots = emptyList()
        // A null revision makes permits return true until the next miss.
        revision = null
        deadline = 0L
    }

    private companion object {
        const val MISS_COOLDOWN_NANOS = 3_000_000_000L
    }
}
