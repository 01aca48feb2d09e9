/*
 * Bundles one hull mod search's query, item group and favourite or blacklist flags with filter
 * sets copied on construction, so later edits to the caller's sets leave it unchanged.
 */
package calvavo.search

class HullModSelectionCriteria(
    val query: SearchQuery,
    val itemGroup: Int?,
    val favoritesOnly: Boolean,
    val blacklistOnly: Boolean,
    favorites: Set<String>,
    blacklist: Set<String>,
    sources: Set<String>,
    types: Set<String>,
    designs: Set<String>,
) {
    val favorites: Set<String> = favorites.toSet()
    val blacklist: Set<String> = blacklist.toSet()
    val sources: Set<String> = sources.toSet()
    val types: Set<String> = types.toSet()
    val designs: Set<String> = designs.toSet()
}
