/*
 * Validated faction picker request: a title, entries, an optional preselected id and the allowAll
 * flag.
 */
package calvavo.api.dialogs

import java.util.Collections

class FactionRequest @JvmOverloads constructor(
    val title: String,
    entries: List<FactionEntry>,
    val selectedId: String? = null,
    val allowAll: Boolean = true,
) {
    /**
     * The defensive copy means later edits to the caller's list never reach this request.
     */
    val entries: List<FactionEntry> = Collections.unmodifiableList(ArrayList(entries))
    init {
        require(title.isNotBlank())
        require(selectedId == null || selectedId.isNotBlank())
        // For example, ids [a, b, a] give 2 distinct against size 3, so this fails with
        // duplicate_faction_id.
        require(this.entries.map { it.id }.distinct().size == this.entries.size) { "duplicate_faction_id" }
    }
}
