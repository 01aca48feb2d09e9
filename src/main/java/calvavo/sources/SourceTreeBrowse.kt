/*
 * Filters source-browser child lists against a search query by handing SourceBrowse the
 * SearchMatcher test. Callers either pass raw text, which becomes a fresh Query on every call, or
 * build one Query and reuse it across parents.
 */
package calvavo.sources

import java.util.function.BiPredicate
import calvavo.internal.cataloglib.core.SourceBrowse
import calvavo.search.SearchMatcher

/** Builds source-browser child lists for the current MOD-library search query. */
internal object SourceTreeBrowse {

    internal class Query(text: String) {
        private val query = SourceBrowse.Query(text)

        /**
         * Each child is compared by the label the caller's function produces, using the object's
         * shared matcher.
         */
        internal fun <T> children(
            parent: String, children: List<T>, label: (T) -> String
        ): List<T>? =
            SourceBrowse.children(query, parent, children, { label(it) }, matcher)
    }

    fun <T> children(
        query: String, parent: String, children: List<T>, label: (T) -> String
    ): List<T>? =
        children(Query(query), parent, children, label)

    fun <T> children(
        query: Query, parent: String, children: List<T>, label: (T) -> String
    ): List<T>? =
        query.children(parent, children, label)

    /** Whether a node is expanded, taking the search query into account. */
    fun expanded(id: String, query: String, expanded: Set<String>): Boolean =
        SourceBrowse.expanded(id, query, expanded)

    /** Whether the search query forces the tree open. */
    fun forcesExpansion(query: String): Boolean = SourceBrowse.forcesExpansion(query)

    /**
     * Bridges SourceBrowse's BiPredicate to SearchMatcher; the !! assertions throw if either
     * argument arrives null.
     */
    private val matcher = BiPredicate<String, String> { query, label ->
        SearchMatcher.matches(query!!, label!!)
    }
}
