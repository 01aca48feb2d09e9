/*
 * Pairs a non-blank, single-line text with a color, checked at construction and compared field by
 * field.
 */
package calvavo.api.ui

import java.awt.Color

class ItemTextHighlight(val text: String, val color: Color) {
    init {
        require(
            text.isNotBlank() && text.none { it == '\n' || it == '\r' }
        )
    }

    internal fun same(other: ItemTextHighlight): Boolean =
        text == other.text && color == other.color
}
