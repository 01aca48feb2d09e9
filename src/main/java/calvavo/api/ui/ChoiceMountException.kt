package calvavo.api.ui

/** Thrown when mount cleanup could not be completed; carries the handle left for cleanup. */
class ChoiceMountException(val cleanup: ChoiceHandle, cause: Throwable)
    : RuntimeException("choice_mount_cleanup_unresolved", cause)
