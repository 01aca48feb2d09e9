/*
 * The contract a dialog body meets: it is driven through advance, render and processInput, and it
 * exposes its selection and closed state.
 */
package calvavo.api.dialogs

import com.fs.starfarer.api.input.InputEventAPI

interface DialogContent<T> {
    fun advance(amount: Float)

    fun render()

    fun processInput(events: List<InputEventAPI>)

    val selection: T?

    val isClosed: Boolean

    fun close()
}
