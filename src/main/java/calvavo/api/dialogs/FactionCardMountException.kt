/*
 * Mount failure that carries the leftover card handle for cleanup, plus the cause.
 */
package calvavo.api.dialogs

class FactionCardMountException(
    val cleanup: FactionCardHandle,
    cause: Throwable,
) : RuntimeException("faction_card_mount_cleanup_unresolved", cause)
