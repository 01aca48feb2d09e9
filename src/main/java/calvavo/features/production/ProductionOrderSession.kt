/*
 * Holds one embedded source-view session: lazily built editor and browse state, query, candidates,
 * a close flag and a cleanup attachment of type M. The attachment is normally held weakly through
 * mounted. retainCleanup pins it strongly so it outlives collection, until detach clears both
 * references.
 */
package calvavo.features.production

import java.lang.ref.WeakReference
import calvavo.search.SearchInputState
import calvavo.search.SearchTags

/**
 * The embedded source view's per-session state: search editor, browse state, query, the last
 * reported failure, an explicit closing flag and the mounted or retained cleanup attachment.
 */
internal class ProductionOrderSession<M : Any>(
    private val equipmentTags: Boolean = false,
) {
    /**
     * With equipmentTags the editor comes from SearchTags.inputState, otherwise it is a plain
     * SearchInputState.
     */
    val editor: SearchInputState by lazy { if (equipmentTags) SearchTags.inputState() else SearchInputState() }
    val browse: ProductionOrderSourceView.BrowseState by lazy { ProductionOrderSourceView.BrowseState() }
    var query: String = ""
    var candidates: ProductionOrderSearch.ModCandidates? = null
    var reportedFailure: String? = null
    var mounted: WeakReference<M>? = null
    private var pendingCleanup: M? = null
    var closing: Boolean = false
        private set

    fun requestClose() {
        closing = true
    }

    /**
     * The strongly retained owner wins over the weak mount, which may already be cleared.
     */
    fun attachment(): M? = pendingCleanup ?: mounted?.get()

    fun retainCleanup(owner: M) {
        // Only the current attachment may be retained, and anything else throws
        // IllegalStateException.
        check(attachment() === owner)
        pendingCleanup = owner
    }

    fun detach(): M? {
        val owner = attachment()
        mounted = null
        pendingCleanup = null
        return owner
    }

    /**
     * Returns true only when the signature differs from the previous one, so reporting "a", "a",
     * "b" gives true, false, true.
     */
    fun reportFailure(signature: String): Boolean {
        val fresh = reportedFailure != signature
        reportedFailure = signature
        return fresh
    }
}
