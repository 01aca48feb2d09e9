/*
 * Holds one parsed search term: the field it targets, its text and its flags.
 */
package calvavo.search

data class SearchTerm(
    val field: SearchField,
    val text: String,
    val excluded: Boolean,
    val literal: Boolean,
)
