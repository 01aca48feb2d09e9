/*
 * Lets the caller check whether an opened dialog is still open and close it.
 */
package calvavo.api.dialogs

interface DialogHandle {
    val isOpen: Boolean

    fun close()
}
