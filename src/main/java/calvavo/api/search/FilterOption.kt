/*
 * Pairs an identifier with display text for a filter choice.
 */
package calvavo.api.search

/** Option exposed by structured filters, with a non-blank id and label. */
class FilterOption(val id: String, val label: String) {
    init { require(id.isNotBlank() && label.isNotBlank()) }
}
