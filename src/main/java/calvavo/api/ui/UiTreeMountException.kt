package calvavo.api.ui

/** Carries the handle that still has to be cleaned up after a failed mount. */
class UiTreeMountException(
    val cleanup: UiTreeHandle,
    cause: Throwable,
) : RuntimeException("ui_tree_mount_cleanup_unresolved", cause)
