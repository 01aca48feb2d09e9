/*
 * Lists the four document fields a search can target.
 */
package calvavo.search

enum class SearchField {
    NAME,
    MOD,
    TAG,
    MAKER
}
