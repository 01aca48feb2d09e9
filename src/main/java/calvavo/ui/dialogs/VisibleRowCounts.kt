/*
 * Reports the filtered entry count and the window size, e.g. 40 entries with window 8..19 give 40
 * and 12.
 */
package calvavo.ui.dialogs

import calvavo.api.dialogs.CatalogEntry

internal class VisibleRowCounts(private val entries: List<CatalogEntry>, private val visible: IntRange): () -> Map<String, Int> {
    override fun invoke() = mapOf(
        "filteredRows" to entries.size,
        "visibleRows" to visible.count(),
    )
}
