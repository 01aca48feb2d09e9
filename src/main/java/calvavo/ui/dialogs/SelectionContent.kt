/*
 * Dialog content that SelectionDialogs drives every frame, polling closed and selected after each
 * advance.
 */
package calvavo.ui.dialogs

import com.fs.starfarer.api.input.InputEventAPI

interface SelectionContent<T> {
    val selected: T?
    val closed: Boolean
    fun advance(amount: Float): T?
    fun render()
    fun processInput(events: List<@JvmSuppressWildcards InputEventAPI>)
    fun close()
}
