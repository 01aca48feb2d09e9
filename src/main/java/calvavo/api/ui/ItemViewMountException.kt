/*
 * Wraps a mount failure's cause together with a handle that the caller can still close.
 */
package calvavo.api.ui

class ItemViewMountException internal constructor(
    val cleanup: ItemViewHandle,
    cause: Throwable
) : RuntimeException("item_mount_cleanup_unresolved", cause)
