/*
 * Describes one searchable item; every field except name defaults to empty.
 */
package calvavo.search

data class SearchDocument(
    val name: String,
    val maker: String = "",
    val modName: String = "",
    val modId: String = "",
    val tags: Set<String> = emptySet(),
)
