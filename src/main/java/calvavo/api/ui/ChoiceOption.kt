/*
 * One choice-list option; construction throws IllegalArgumentException if id or label is blank.
 */
package calvavo.api.ui

/** Selectable option with a non-blank id and label. */
class ChoiceOption @JvmOverloads constructor(val id: String, val label: String, val enabled: Boolean = true) {
    init { require(id.isNotBlank() && label.isNotBlank()) }
}
