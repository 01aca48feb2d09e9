/*
 * Describes a table layout with one to eight uniquely named columns, an optional sort column and
 * an appearance. It checks that a snapshot's rows fit those columns and compares tables by their
 * contents.
 */
package calvavo.api.ui

import java.util.Collections

public class ItemTable @JvmOverloads constructor(columns: List<ItemTableColumn>, public val sortColumn: String? = null, public val descending: Boolean = false, public val appearance: ItemTableAppearance = ItemTableAppearance()) {
    /**
     * Copying into a new list keeps later changes to the caller's list out of the table.
     */
    public val columns: List<ItemTableColumn> = Collections.unmodifiableList(ArrayList(columns))
    /**
     * Nine columns, or two sharing an id, fail here; a non-null sortColumn must name an existing
     * column.
     */
    init { require(columns.size in 1..8 && columns.map { it.id }.distinct().size == columns.size); require(sortColumn == null || columns.any { it.id == sortColumn }) }
    /**
     * Cell ids are compared as sets, so cell order doesn't matter.
     */
    internal fun validate(snapshot: ItemSnapshot) { val keys = columns.map { it.id }.toSet(); require(snapshot.items.all { it.textOnly && it.lines.isEmpty() && it.cells.map(ItemTableCell::columnId).toSet() == keys }) { "table_requires_text_rows_with_exact_columns" } }
    /**
     * Columns are compared pair by pair in order, so a reordered table counts as different.
     */
    internal fun same(other: ItemTable?): Boolean = other != null && sortColumn == other.sortColumn && descending == other.descending && appearance == other.appearance && columns.size == other.columns.size && columns.zip(other.columns).all { (a, b) -> a.same(b) }
    /**
     * Tells whether two tables share sort column, direction, appearance and columns in order, and
     * looks at nothing else.
     */
    internal fun samePresentationStructure(other: ItemTable?): Boolean =
        other != null && sortColumn == other.sortColumn && descending == other.descending &&
            appearance.sameCreation(other.appearance) &&
            columns.size == other.columns.size &&
            columns.zip(other.columns).all { (a, b) -> a.same(b) }
}
