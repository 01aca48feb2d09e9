/*
 * Holds a user's filter inputs as a value type, defaulting to blank queries, empty sets and unset
 * bounds.
 */
package calvavo.search

data class FilterConditions(
    val query: String = "",
    val additionalQuery: String = "",
    val sources: Set<String> = emptySet(),
    val designs: Set<String> = emptySet(),
    val lowerRange: Float? = null,
    val upperRange: Float? = null,
)
