/*
 * Enum of the statuses a dialog open attempt reports; only OPENED names success.
 */
package calvavo.api.dialogs

enum class DialogOpenStatus {
    OPENED,
    BUSY,
    INVALID_HOST,
    INVALID_REQUEST,
    WRONG_THREAD,
    DISPOSED,
    FAILED,
}
