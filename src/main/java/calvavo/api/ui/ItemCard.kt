/*
 * Holds an immutable, validated snapshot of one item card for the UI. The init block enforces size
 * limits, unique cell columns and unique marker positions, and keeps text rows free of image
 * payloads. It then copies the lists into read-only wrappers. withMarkers rebuilds the card with
 * new markers and a new selection, so every check runs again. appearance and tableContentSame
 * compare two cards field by field, using the parts' same methods, to tell whether anything
 * visible changed or only the table text changed.
 */
package calvavo.api.ui

import java.awt.Color
import java.util.Collections

class ItemCard @JvmOverloads constructor(
    val key: String,
    val title: String,
    val image: String = "",
    lines: List<ItemSummaryLine> = emptyList(),
    markers: List<ItemMarker> = emptyList(),
    val selected: Boolean = false,
    val enabled: Boolean = true,
    val color: Color = Color.WHITE,
    val description: String = "",
    val textOnly: Boolean = false,
    val presentationRevision: Long = 0,
    cells: List<ItemTableCell> = emptyList(),
    val tableBackground: Color? = null,
    val tooltip: ItemTooltip? = null,
    val tableFavorite: Boolean = false
) {
    /**
     * Returns the copy made in init, so later changes to the caller's list don't show through the
     * card.
     */
    val cells: List<ItemTableCell>
        get() = field

    val lines: List<ItemSummaryLine>
        get() = field

    val markers: List<ItemMarker>
        get() = field

    init {
        // A blank key or title, or a negative revision, throws IllegalArgumentException.
        require(key.isNotBlank() && title.isNotBlank() && presentationRevision >= 0)
        require(lines.size <= 4 && markers.size <= 4)
        // Column ids must be unique: two cells sharing one id give one distinct id against a size
        // of two, and the check fails.
        require(cells.size <= 8 && cells.map { it.columnId }.distinct().size == cells.size)
        // Tooltip, favorite and background only apply to text rows that carry table cells.
        require(tooltip == null || (textOnly && cells.isNotEmpty())) { "rich_tooltip_requires_table_cells" }
        require(!tableFavorite || (textOnly && cells.isNotEmpty())) { "table_favorite_requires_table_cells" }
        require(tableBackground == null || (textOnly && cells.isNotEmpty())) { "table_background_requires_table_cells" }
        require(markers.map { it.position }.distinct().size == markers.size) { "duplicate_marker_position" }
        // Along with the three checks above, tooltip, favorite and background all require textOnly
        // to be true.
        require(!textOnly || (image.isBlank() && markers.isEmpty())) { "text_row_has_image_payload" }
        // The ArrayList copy comes first, so the read-only wrapper never exposes the caller's
        // list.
        this.cells = Collections.unmodifiableList(ArrayList(cells))
        this.lines = Collections.unmodifiableList(ArrayList(lines))
        this.markers = Collections.unmodifiableList(ArrayList(markers))
    }

    /**
     * Passes every other field through unchanged, so values that break a rule still throw, such as
     * markers given to a textOnly card.
     */
    fun withMarkers(values: List<ItemMarker>, selected: Boolean): ItemCard = ItemCard(
        key, title, image, lines, values, selected, enabled, color, description, textOnly,
        presentationRevision, cells, tableBackground, tooltip, tableFavorite)

    /**
     * Lists are compared by position, so the same items in a different order count as a change.
     * selected and enabled are not compared. A null tooltip matches only a null tooltip.
     */
    internal fun appearance(other: ItemCard): Boolean =
        key == other.key && title == other.title && image == other.image &&
            lines.size == other.lines.size && lines.zip(other.lines).all { it.first.same(it.second) } && markers.size == other.markers.size &&
            markers.zip(other.markers).all { it.first.same(it.second) } && color == other.color &&
            description == other.description && textOnly == other.textOnly &&
            presentationRevision == other.presentationRevision &&
            cells.size == other.cells.size && cells.zip(other.cells).all { it.first.same(it.second) } &&
            tableBackground == other.tableBackground && tableFavorite == other.tableFavorite &&
            (tooltip?.same(other.tooltip) ?: (other.tooltip == null))

    /**
     * Compares only key, title, revision and each cell's column id and text; other cell properties
     * and card fields are ignored.
     */
    internal fun tableContentSame(other: ItemCard): Boolean =
        key == other.key && title == other.title &&
            presentationRevision == other.presentationRevision &&
            cells.size == other.cells.size &&
            cells.zip(other.cells).all { (old, updated) ->
                old.columnId == updated.columnId && old.text == updated.text
            }
}
