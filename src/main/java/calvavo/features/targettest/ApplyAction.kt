/*
 * Binds the dialog's APPLY action to a no-argument callback.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.CustomPanelAPI
import kotlin.jvm.internal.Ref

/**
 * submit receives the root reference itself, not its current panel, so it sees the value at call
 * time.
 */
internal class ApplyAction(
    private val dialog: TargetTestRefitDialog,
    private val root: Ref.ObjectRef<CustomPanelAPI>,
) : () -> Unit {
    override fun invoke() {
        TargetTestRefitDialog.buildContentSubmit(dialog, root.element, TargetTestRefitDialog.CustomAction.APPLY)
    }
}
