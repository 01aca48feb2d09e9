/*
 * Returns a callback that stores the recovery action and marks the attachment submitted, which
 * arms ResizeColumnsRestoreAttachment.
 */
package calvavo.features.hullmod

import kotlin.jvm.internal.Ref

fun ResizeColumnsRecoverCapture(recoverSurface: Ref.ObjectRef<(() -> Unit)?>, attachmentSubmitted: Ref.BooleanRef): (() -> Unit) -> Unit {
    return {
        recoverSurface.element = it
        attachmentSubmitted.element = true
    }
}
