/*
 * Tracks a query's text and revision number, the candidates received for it, and a highlighted
 * item key. Editing or restarting raises the revision and clears the results, and update only
 * takes candidates built for the current revision. Each change raises generation, and accepts
 * checks that generation, the revisions and the shown snapshot before an action may run.
 */
package calvavo.ui.controls

import calvavo.api.ui.ItemAction
import calvavo.api.ui.ItemActionKind
import calvavo.api.ui.ItemCard
import calvavo.api.ui.QueryCandidates
import calvavo.api.ui.QueryText
import calvavo.api.ui.UiUpdateStatus

class QueryViewState(initial: String) {
    var query: QueryText = QueryText(initial, 0)
        private set
    var candidates: QueryCandidates? = null
        private set
    var highlight: String? = null
        private set
    var generation = 0L
        private set

    /**
     * Returns true only when the text actually changed, and then raises the revision through
     * replace.
     */
    fun edited(text: String) = if (query.text == text) false else true.also { replace(text) }

    fun replace(text: String) {
        query = QueryText(text, query.revision + 1)
        invalidate()
    }

    fun invalidate() {
        generation++
        candidates = null
        highlight = null
    }

    /**
     * Keeps the text but raises the revision, so candidates computed earlier are rejected as
     * STALE.
     */
    fun restart() = replace(query.text)

    fun update(next: QueryCandidates): UiUpdateStatus {
        if (next.queryRevision != query.revision) return UiUpdateStatus.STALE
        // Same dataset only moves forward; a different dataset always replaces.
        candidates?.let {
            if (next.snapshot.datasetId != it.snapshot.datasetId ||
                next.snapshot.revision > it.snapshot.revision
            ) {
                generation++
                candidates = next
                highlight = null
                return UiUpdateStatus.APPLIED
            }
            return UiUpdateStatus.STALE
        }
        generation++
        candidates = next
        highlight = null
        return UiUpdateStatus.APPLIED
    }

    fun navigate(delta: Int) {
        // Only enabled items can be highlighted. With none, the highlight is cleared.
        val enabled = candidates?.snapshot?.items?.filter(ItemCard::enabled).orEmpty()
        if (enabled.isEmpty()) {
            highlight = null
            return
        }
        // With no current highlight, a negative delta starts at the last item and any other delta
        // at the first. Otherwise the move is clamped: with three items and the highlight at index
        // 1, delta 5 lands on index 2.
        val index = enabled.indexOfFirst { it.key == highlight }
        highlight =
            enabled[if (index < 0) if (delta < 0) enabled.lastIndex else 0 else (index + delta).coerceIn(0, enabled.lastIndex)].key
    }

    /**
     * An action is accepted only if its target is enabled in the current candidates and every
     * revision, generation and dataset id matches.
     */
    fun accepts(action: ItemAction, revision: Long, expectedGeneration: Long): Boolean {
        val current = candidates ?: return false
        val ownsTarget = when (action.kind) {
            ItemActionKind.ACTIVATE ->
                current.snapshot.items.any { it.key == action.key && it.enabled }

            ItemActionKind.SECONDARY ->
                current.table != null && current.snapshot.items.any { it.key == action.key && it.enabled }

            ItemActionKind.COLUMN_ACTIVATE ->
                current.table?.appearance?.showHeader == true &&
                        current.table.columns.any { it.id == action.key && it.enabled }
        }
        return ownsTarget &&
                revision == query.revision &&
                generation == expectedGeneration &&
                current.queryRevision == revision &&
                current.snapshot.datasetId == action.datasetId &&
                current.snapshot.revision == action.revision
    }
}
