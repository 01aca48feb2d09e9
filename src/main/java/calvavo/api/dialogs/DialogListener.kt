/*
 * Receives exactly one of three outcomes: a selected value, a cancellation or a failure reason.
 */
package calvavo.api.dialogs

interface DialogListener<T> {
    fun selected(value: T)

    fun cancelled()

    fun failed(reason: String)
}
