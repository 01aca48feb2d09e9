/*
 * Outcome passed to open's callback: a non-null selected value, or cancellation.
 */
package calvavo.ui.dialogs

sealed class SelectionResult<out T> {
    data class Selected<T : Any>(val value: T) : SelectionResult<T>()
    object Cancelled : SelectionResult<Nothing>()
}
