/*
 * Static entry points that hand matching to SearchMatcher and compilation to CompiledQuery.
 */
package calvavo.api.search

import calvavo.search.SearchMatcher

public object Searches {
    @JvmStatic public fun getApiVersion(): Int = 1

    @JvmStatic public fun matchesText(term: String, value: String): Boolean =
        SearchMatcher.matches(term, value)

    /**
     * This differs from matchesText only by passing true as SearchMatcher's third argument.
     */
    @JvmStatic public fun matchesLiteral(term: String, value: String): Boolean =
        SearchMatcher.matches(term, value, true)

    /**
     * Without tags, the text is compiled against an empty TagDictionary.
     */
    @JvmStatic public fun compile(text: String): CompiledQuery =
        compile(text, TagDictionary(emptyMap()))

    @JvmStatic public fun compile(text: String, tags: TagDictionary): CompiledQuery =
        CompiledQuery(text, tags)
}
