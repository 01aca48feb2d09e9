/*
 * Holds faction picker state: a text query that filters entries by name or id, and a single
 * outcome that is either a chosen faction or a cancel. Once closed is set, search, choose and
 * advance stop changing anything. Query edits invalidate the filter lifecycle, and choices go
 * through its submit.
 */
package calvavo.ui.dialogs

import calvavo.api.dialogs.FactionEntry
import calvavo.api.dialogs.FactionRequest
import calvavo.api.dialogs.FactionSelection
import calvavo.api.search.Searches
import calvavo.ui.input.FilterLifecycle

class FactionSelectionModel(request: FactionRequest) {
    private val entries = request.entries
    private val lifecycle = FilterLifecycle()
    val initialId = request.selectedId
    val allowAll = request.allowAll
    var query = ""
        private set
    var selection: FactionSelection? = null
        private set
    var closed = false
        private set

    fun visible(): List<FactionEntry> =
        entries.filter {
            Searches.matchesText(query, it.name) ||
                Searches.matchesText(query, it.id)
        }

    fun search(value: String) {
        // An unchanged query is ignored, so the lifecycle is invalidated only on real edits.
        if (!closed && value != query) {
            query = value
            lifecycle.invalidate()
        }
    }

    fun choose(id: String?): Boolean =
        lifecycle.submit {
            if (closed) return@submit
            // A null id means all factions and is accepted only when allowAll is set. Any other id
            // must belong to a currently visible, enabled entry, so a faction hidden by the query
            // cannot be picked.
            val valid = if (id == null) allowAll else visible().any { it.id == id && it.enabled }
            if (valid) {
                selection = FactionSelection(id)
                closed = true
            }
        }

    fun cancel() {
        if (!closed) {
            closed = true
            lifecycle.close()
        }
    }

    fun advance(qualified: Boolean) {
        if (closed) return
        // An unqualified advance ends the picker with no selection.
        if (!qualified) cancel()
        else lifecycle.advance(true)
    }

    /**
     * Unlike cancel, this calls lifecycle.close even when the model is already closed.
     */
    fun close() {
        lifecycle.close()
        closed = true
    }
}
