/*
 * Wraps the next native dialog handle behind three shared flags. It reports open only while it is
 * not retired and the wrapped handle is open, and close requires that preparation has returned and
 * no close is already running.
 */
package calvavo.features.targettest

import kotlin.jvm.internal.Ref

import calvavo.game.ui.NativeDialogShell

internal class PendingNumber(
    private val retired: Ref.BooleanRef,
    private val next: Ref.ObjectRef<NativeDialogShell.Handle?>,
    private val returned: Ref.BooleanRef,
    private val closing: Ref.BooleanRef
) : NativeDialogShell.Handle {
    override fun isOpen(): Boolean = !retired.element && next.element?.isOpen() == true

    override fun close() {
        retired.element = true
        // The retired flag is set before this check, so even a rejected close leaves the dialog
        // retired and isOpen false.
        check(returned.element && !closing.element) { "native_number_preparation_or_cleanup_pending" }
        closing.element = true
        try {
            next.element?.close()
            next.element = null
        } finally {
            // The closing flag is reset even when the wrapped close throws, so later closes are
            // not blocked.
            closing.element = false
        }
    }
}
