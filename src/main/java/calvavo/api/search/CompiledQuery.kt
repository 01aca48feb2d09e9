/*
 * Parses search text once and tests documents against it, with tag terms resolved through the
 * given TagDictionary. Instances are tied to their creating thread, since the per-term caches are
 * plain maps.
 */
package calvavo.api.search

import calvavo.search.SearchField
import calvavo.search.SearchQueryParser

class CompiledQuery internal constructor(text: String, private val tags: TagDictionary) {
    private val thread = Thread.currentThread()
    private val query = SearchQueryParser.parse(text)
    // Resolve each distinct tag term once; each matcher caches its results by id in a bounded map.
    private val resolvedTags = query.groups.flatten().filter { it.field == SearchField.TAG }.distinctBy { it.text to it.literal }.associate { (it.text to it.literal) to documentMatcher(it.text, it.literal) }

    private fun documentMatcher(term: String, literal: Boolean): (String) -> Boolean {
        val matches = LinkedHashMap<String, Boolean>()
        return { id -> matches.getOrPut(id) { if (matches.size >= 512) matches.clear(); tags.matches(id, term, literal) } }
    }

    val isIncomplete: Boolean get() = query.incomplete

    fun matches(document: SearchDocument): Boolean {
        check(Thread.currentThread() === thread) { "Search query must be used on its creating thread" }
        // `getValue` always finds the key, because every TAG term in the parsed query got a
        // matcher at construction under the same text-and-literal pair.
        return query.matchesWithTags(document.value, false) { id, term, literal -> resolvedTags.getValue(term to literal)(id) }
    }
}
