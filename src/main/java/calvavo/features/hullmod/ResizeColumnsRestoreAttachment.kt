/*
 * Builds the undo action for a column-resize attachment: once the attachment is marked submitted,
 * it writes each saved column field value back, restores the header geometry, then runs the
 * captured recovery callback.
 */
package calvavo.features.hullmod

import kotlin.jvm.internal.Ref

import calvavo.game.ui.GameAccess

fun ResizeColumnsRestoreAttachment(attachmentSubmitted: Ref.BooleanRef, columnValues: List<Triple<Any, GameAccess.FieldSlot, Any>>, ui: HullModUI, headerGeometry: HullModAttachmentRecovery, recoverSurface: Ref.ObjectRef<(() -> Unit)?>): () -> Unit {
    return {
        // Does nothing until the flag is set, as ResizeColumnsRecoverCapture does, so an
        // attachment that never finished leaves all state untouched.
        if (attachmentSubmitted.element) {
            // Every restore step runs even if an earlier one fails; all failures are reported together.
            val restoreFailures = ArrayList<Throwable>()
            columnValues.forEach { (column, field, original) ->
                ui.runCatching { field.set(column, original) }.exceptionOrNull()?.let(restoreFailures::add)
            }
            ui.runCatching { headerGeometry.restore() }.exceptionOrNull()?.let(restoreFailures::add)
            ui.runCatching { recoverSurface.element?.invoke() }.exceptionOrNull()?.let(restoreFailures::add)
            if (restoreFailures.isNotEmpty()) {
                // The first failure becomes the cause and the rest are attached as suppressed; for
                // example, three failures give one cause plus two suppressed exceptions.
                IllegalStateException("hullmod_attachment_restore_failed", restoreFailures.first()).also { failure ->
                    restoreFailures.drop(1).forEach(failure::addSuppressed)
                }.let { throw it }
            }
        }
    }
}
