/*
 * Provides shared adapters that let QueryEvaluator read SearchTerm fields and compare text through
 * SearchMatcher; SearchQuery.matchesWithTags passes both of them to the evaluator.
 */
@file:JvmName("SearchQueryKt")

package calvavo.search

import calvavo.internal.cataloglib.core.QueryEvaluator

internal val queryTerms = object : QueryEvaluator.Terms<SearchTerm> {
    // Uses the enum constant's name, the same string that SearchQueryParser turns back into a
    // field with SearchField.valueOf.
    override fun field(term: SearchTerm): String = term.field.name
    override fun text(term: SearchTerm): String = term.text
    override fun excluded(term: SearchTerm): Boolean = term.excluded
    override fun literal(term: SearchTerm): Boolean = term.literal
}

internal val queryMatcher = object : QueryEvaluator.Matcher {
    override fun matches(term: String, value: String, literal: Boolean): Boolean =
        SearchMatcher.matches(term, value, literal)
}
