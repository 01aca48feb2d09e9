/*
 * Marks the pending number dialog retired and closes it only once preparation has returned and no
 * close is running, then clears the owner's reference if it still points to this dialog.
 */
package calvavo.features.targettest

import kotlin.jvm.internal.Ref

private class ClosePendingNumber(private val retired: Ref.BooleanRef, private val returned: Ref.BooleanRef, private val closing: Ref.BooleanRef, private val pending: PendingNumber, private val owner: TargetTestRefitDialog) : () -> Unit {
    override fun invoke() {
        retired.element = true
        if (returned.element && !closing.element) {
            pending.close()
            if (owner.nativeNumberDialog === pending) owner.nativeNumberDialog = null
        }
    }
}
