/*
 * No-argument callback that closes the refit dialog, then fails with "refit_modal_preparing" if
 * the shared flag or the dialog still reports content being prepared.
 */
package calvavo.features.targettest

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class EntryReplaceModalReceipt(
    private val value: TargetTestRefitDialog,
    private val preparing: Ref.BooleanRef,
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        // Close runs first, so the dialog is closed even when the check below throws
        // IllegalStateException.
        this.value.close()
        // The dialog must not be closed while its content is still being prepared.
        check(!preparing.element && !this.value.preparingContent) { "refit_modal_preparing" }
    }
}
