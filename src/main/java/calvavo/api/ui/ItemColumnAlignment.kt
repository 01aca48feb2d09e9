/*
 * Horizontal placement of a column's content: at the start or the end.
 */
package calvavo.api.ui

enum class ItemColumnAlignment { START, END }
