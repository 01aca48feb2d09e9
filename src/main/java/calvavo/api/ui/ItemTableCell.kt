/*
 * Defines one cell's text and optional color in a named column.
 */
package calvavo.api.ui

import java.awt.Color

/**
 * Ids are 1 to 96 characters from the allowed set; text cannot contain line breaks.
 */
public class ItemTableCell @JvmOverloads constructor(public val columnId: String, public val text: String, public val color: Color? = null) { init { require(Regex("[A-Za-z0-9_.:-]{1,96}").matches(columnId) && text.none { it == '\r' || it == '\n' }) }; internal fun same(other: ItemTableCell): Boolean = columnId == other.columnId && text == other.text && color == other.color }
