/*
 * Tells whether two tables share sort column, direction, appearance and columns in order, and
 * looks at nothing else.
 */
package calvavo.api.ui

internal fun ItemTable.samePresentationStructure(other: ItemTable?): Boolean =
    other != null && sortColumn == other.sortColumn && descending == other.descending &&
        appearance.sameCreation(other.appearance) &&
        columns.size == other.columns.size &&
        columns.zip(other.columns).all { (a, b) -> a.same(b) }
