/*
 * Defers a slot action: invoking it passes the stored dialog, root reference and command to
 * submit, which can read the root's current element.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.CustomPanelAPI
import kotlin.jvm.internal.Ref

internal class TargetSlotSubmit2(
    private val dialog: TargetTestRefitDialog,
    private val root: Ref.ObjectRef<CustomPanelAPI?>,
    private val command: Any,
    private val submit: (TargetTestRefitDialog, Ref.ObjectRef<CustomPanelAPI?>, Any) -> Unit
) : () -> Unit {
    override fun invoke() = submit(dialog, root, command)
}
