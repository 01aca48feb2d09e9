/*
 * Wraps a TextEditor and passes the search box's text, caret, selection bounds and editing
 * operations straight through to it, without changing them.
 */
package calvavo.search

import calvavo.internal.cataloglib.core.TextEditor

class SearchEditor {
    private val editor = TextEditor()

    val text: String get() = editor.text
    val caret get() = editor.caret
    val anchor get() = editor.anchor
    val start get() = editor.start
    val end get() = editor.end
    val selected: String get() = editor.selected

    fun sync(value: String) = editor.sync(value)
    fun move(position: Int, selecting: Boolean = false) = editor.move(position, selecting)
    fun selectAll() = editor.selectAll()
    fun replace(value: String) = editor.replace(value)
    fun clear() = editor.clear()
    /**
     * The defaults pass word and selecting as false, so callers supply them only for word-wise or
     * selection-extending moves.
     */
    fun step(direction: Int, word: Boolean = false, selecting: Boolean = false) = editor.step(direction, word, selecting)
    fun delete(backward: Boolean, word: Boolean = false) = editor.delete(backward, word)
}
