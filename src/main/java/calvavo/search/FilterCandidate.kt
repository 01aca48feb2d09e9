/*
 * Represents one searchable item. It holds its document, its per-facet value sets and an optional
 * scope, source, design and range. Blank ids and invalid ranges are rejected at construction.
 */
package calvavo.search

import java.util.Collections
import java.util.LinkedHashSet
import calvavo.api.search.SearchDocument

class FilterCandidate(
    val id: String,
    val document: SearchDocument,
    facets: Map<String, Set<String>>,
    val scope: String? = null,
    val source: String = "",
    val design: String = "",
    val range: Float? = null,
) {
    /**
     * Each facet set is copied into an insertion-ordered set, and both the sets and the map are
     * wrapped read-only.
     */
    val facets =
        Collections.unmodifiableMap(
            facets.mapValues { Collections.unmodifiableSet(LinkedHashSet(it.value)) },
        )

    init {
        require(id.isNotBlank())
        // A range may be absent, but if given it must be finite and non-negative, so NaN, infinity
        // or -1 fail.
        require(range == null || (range.isFinite() && range >= 0f))
    }
}
