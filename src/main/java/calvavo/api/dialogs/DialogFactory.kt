/*
 * Builds dialog content only when a host asks for it.
 */
package calvavo.api.dialogs

fun interface DialogFactory<T> {
    fun create(): DialogContent<T>
}
