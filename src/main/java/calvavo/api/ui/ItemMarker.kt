/*
 * Holds a validated corner marker and compares two markers by value.
 */
package calvavo.api.ui

import java.awt.Color

/** Label attached to one corner of an item image. */
public class ItemMarker @JvmOverloads constructor(
    public val position: ItemMarkerPosition,
    public val text: String = "",
    public val image: String = "",
    public val color: Color = Color.WHITE,
    public val description: String = "",
) {
    init {
        // Exactly one payload is allowed: text "3" with a blank image passes, while both blank or
        // both set throws.
        require(text.isBlank() != image.isBlank()) { "marker_requires_one_payload" }
        require(text.none { it == '\n' || it == '\r' })
    }

    /**
     * Compares every field, including color and description.
     */
    internal fun same(other: ItemMarker) = position == other.position && text == other.text &&
        image == other.image && color == other.color && description == other.description
}
