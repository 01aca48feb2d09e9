/*
 * Decides whether one SearchDocument satisfies a parsed query by handing the term groups to
 * QueryEvaluator.matches together with adapters for terms, text matching and tags. The document's
 * name, maker, mod name, mod ID and tags are exposed through a Values object, and the favorite
 * flag adds an extra tag.
 */
package calvavo.search

import calvavo.internal.cataloglib.core.QueryEvaluator

/**
 * Parsed smart search query: groups of [SearchTerm]s, plus whether the text ended mid-term.
 */
data class SearchQuery(
    val groups: List<List<SearchTerm>>,
    val incomplete: Boolean = false,
) {
    /**
     * Uses SearchTags.matches as the tag matcher, so known tag IDs are matched through their
     * localized aliases.
     */
    fun matches(document: SearchDocument, favorite: Boolean = false): Boolean =
        matchesWithTags(document, favorite, SearchTags::matches)

    /**
     * @param tagMatcher Matches a tag id of [document] against a term's text.
     */
    internal fun matchesWithTags(
        document: SearchDocument,
        favorite: Boolean,
        tagMatcher: (String, String, Boolean) -> Boolean,
    ): Boolean = QueryEvaluator.matches(
        groups,
        queryTerms,
        object : QueryEvaluator.Values {
            override fun name(): String = document.name
            override fun maker(): String = document.maker
            override fun modName(): String = document.modName
            override fun modId(): String = document.modId
            // Adds "favorite" only when the caller passes favorite = true; a document that already
            // carries that tag keeps a single copy because the result is a set.
            override fun tags(): Set<String> =
                document.tags + if (favorite) setOf("favorite") else emptySet()
        },
        queryMatcher,
        object : QueryEvaluator.TagMatcher {
            // Wraps the function parameter in the evaluator's TagMatcher interface without
            // changing its arguments.
            override fun matches(id: String, term: String, literal: Boolean): Boolean =
                tagMatcher(id, term, literal)
        },
    )
}
