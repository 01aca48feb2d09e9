/*
 * Resolves search terms against a dictionary of canonical tags and their aliases so it can filter
 * and format tag suggestions, give them display labels and match tag ids. All three lookups are
 * keyed by the normalized canonical name. Tags that are not in the dictionary fall back to plain
 * SearchMatcher matching.
 */
package calvavo.api.search

import calvavo.internal.cataloglib.core.TagAliases
import calvavo.search.SearchMatcher
import calvavo.search.SearchQueryParser

class TagDictionary @JvmOverloads constructor(
    aliases: Map<String, List<String>>,
    hiddenSuggestions: Set<String> = emptySet(),
) {
    /**
     * Each entry lists the canonical name before its aliases; if two canonical names normalize
     * alike, the later entry replaces the earlier one.
     */
    private val values = aliases.entries.associate { (canonical, raw) ->
        SearchMatcher.normalize(canonical) to (listOf(canonical) + raw)
    }
    /**
     * The label is the first non-blank alias, so aliases ["", "Beam"] give Beam, and an entry with
     * no aliases shows its canonical name.
     */
    private val labels = aliases.entries.associate { (canonical, raw) ->
        SearchMatcher.normalize(canonical) to (raw.firstOrNull { it.isNotBlank() } ?: canonical)
    }
    private val hidden = hiddenSuggestions.map(SearchMatcher::normalize).toSet()

    /**
     * Duplicates are dropped by normalized form, with the first candidate kept; backslashes are
     * escaped before quotes so the quote escapes are not doubled, e.g. my tag becomes #"my tag".
     */
    internal fun suggestions(term: String, candidates: Set<String>): List<String> {
        val canonicalTerm = TagAliases.resolve(values, term, false, SearchMatcher.aliasMatcher)
        return candidates
            .filter { candidate ->
                candidate.isNotBlank() &&
                        SearchMatcher.normalize(candidate) !in hidden &&
                        if (SearchMatcher.normalize(candidate) in values) {
                            SearchMatcher.normalize(candidate) in canonicalTerm
                        } else {
                            SearchMatcher.matches(term, candidate)
                        }
            }
            .distinctBy(SearchMatcher::normalize)
            .map { canonical ->
                // Tags outside the plain token charset are quoted and escaped.
                val represented = if (Regex("[\\p{L}\\p{N}_.:-]+").matches(canonical)) {
                    canonical
                } else {
                    "\"${canonical.replace("\\", "\\\\").replace("\"", "\\\"")}\""
                }
                "#$represented"
            }
    }

    internal fun suggestionLabel(value: String): String {
        // Input that does not parse to exactly one term with text, such as a two-tag query, is
        // returned unchanged.
        val group = SearchQueryParser.parse(value).groups.flatten().singleOrNull() ?: return value
        val canonical = group.text ?: return value
        val label = labels[SearchMatcher.normalize(canonical)] ?: canonical
        return "#$label"
    }

    internal fun matches(id: String, term: String, literal: Boolean): Boolean {
        val needle = SearchMatcher.normalize(id)
        // Ids outside the dictionary are compared as text and honor literal; known ids must be
        // among the tags that the term resolves to.
        if (needle !in values) {
            return SearchMatcher.matches(term, id, literal)
        }
        val canonicalTerm = TagAliases.resolve(values, term, literal, SearchMatcher.aliasMatcher)
        return needle in canonicalTerm
    }
}
