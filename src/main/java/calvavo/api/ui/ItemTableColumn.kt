/*
 * Holds one table column's settings and rejects invalid ones at construction, so layout code can
 * rely on them.
 */
package calvavo.api.ui

import kotlin.text.Regex

class ItemTableColumn @JvmOverloads constructor(
    val id: String, val title: String, val minimumWidth: Float,
    val preferredWidth: Float = minimumWidth, val grow: Float = 1f,
    val alignment: ItemColumnAlignment = ItemColumnAlignment.START,
    val enabled: Boolean = true
) {
    init {
        // Throws IllegalArgumentException otherwise; for example minimumWidth 40 with
        // preferredWidth 30 fails, as do minimumWidth 7 and a negative grow.
        require(
            id.matches(Regex("[A-Za-z0-9_.:-]{1,96}")) &&
                title.isNotBlank() && title.none { it == '\n' || it == '\r' } &&
                minimumWidth.isFinite() && minimumWidth >= 8f &&
                preferredWidth.isFinite() && preferredWidth >= minimumWidth &&
                grow.isFinite() && grow >= 0f
        )
    }

    /**
     * Compares field by field, because the class keeps identity equals.
     */
    internal fun same(other: ItemTableColumn): Boolean =
        id == other.id && title == other.title && minimumWidth == other.minimumWidth &&
            preferredWidth == other.preferredWidth && grow == other.grow &&
            alignment == other.alignment && enabled == other.enabled
}
