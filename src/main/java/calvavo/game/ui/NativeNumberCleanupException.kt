/*
 * Carries the unresolved dialog shell cleanup handle with its underlying cause.
 */
package calvavo.game.ui

internal class NativeNumberCleanupException(
    val cleanup: NativeDialogShell.Handle,
    cause: Throwable,
) : RuntimeException("native_number_cleanup_unresolved", cause)
