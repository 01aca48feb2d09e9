/*
 * Holds a dialog and root-panel reference so one submitted value is passed to submit with both.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.CustomPanelAPI
import kotlin.jvm.internal.Ref

internal class TargetTestSubmitAction(
    private val dialog: TargetTestRefitDialog,
    private val root: Ref.ObjectRef<CustomPanelAPI?>,
) : (Any) -> Unit {
    override fun invoke(value: Any) = TargetTestRefitDialog.buildContentSubmit(dialog, root.element, value)
}
