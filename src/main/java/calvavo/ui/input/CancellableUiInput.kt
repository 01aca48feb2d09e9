/*
 * Lets a UI input owner drop its pending input on request.
 */
package calvavo.ui.input

/** Implemented by UI input owners that can cancel their pending input. */
interface CancellableUiInput {
    fun cancelInput()
}
