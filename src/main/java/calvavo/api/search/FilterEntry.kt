/*
 * Holds one searchable item and turns it into the internal FilterCandidate that the search code
 * uses.
 */
package calvavo.api.search

import java.util.Collections
import java.util.LinkedHashSet
import calvavo.search.FilterCandidate

class FilterEntry(val id: String, val document: SearchDocument,
                  facets: Map<String, Set<String>>, val sourceId: String,
                  val sourceName: String, val design: String) {
    /**
     * Facet sets are copied into LinkedHashSets and wrapped read-only, so later edits to the
     * caller's map or sets do not reach the entry, and insertion order is kept.
     */
    val facets: Map<String, Set<String>> = Collections.unmodifiableMap(
        facets.mapValues { Collections.unmodifiableSet(LinkedHashSet(it.value)) })
    init { require(id.isNotBlank()); require(sourceId.isNotBlank()) }
    internal fun candidate(): FilterCandidate = FilterCandidate(id, document, facets,
        source = sourceId, design = design)
}
