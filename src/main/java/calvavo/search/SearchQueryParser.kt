package calvavo.search

import calvavo.internal.cataloglib.core.QueryParser

/** Parser for Refit UI Plus' smart search syntax. */
object SearchQueryParser {
    /** Finds the completion span around [caret] in [text]. */
    internal fun completionRange(text: String, caret: Int): Pair<Int, Int> =
        QueryParser.completionRange(text, caret).let { it.start to it.end }

    /** Parses [text] into groups of [SearchTerm]s. */
    fun parse(text: String): SearchQuery =
        QueryParser.parse(text).let { parsed ->
            SearchQuery(parsed.groups.map { group ->
                group.map { term ->
                    SearchTerm(
                        SearchField.valueOf(term.field),
                        term.text,
                        term.excluded,
                        term.literal,
                    )
                }
            }, parsed.incomplete)
        }
}
