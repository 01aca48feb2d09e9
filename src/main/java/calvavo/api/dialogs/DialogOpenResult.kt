/*
 * Pairs an open status with a handle, which may be null.
 */
package calvavo.api.dialogs

class DialogOpenResult(
    val status: DialogOpenStatus,
    val handle: DialogHandle? = null
)
