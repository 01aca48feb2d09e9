/*
 * Priority flags per item list; field is each flag's JSON key.
 */
package calvavo.persistence

enum class ItemPriority(val field: String) {
    GROUP_FIRST("groupFirst"),
    SIMILAR_FIRST("similarFirst"),
    SAME_SIZE_FIRST("sameSizeFirst")
}
