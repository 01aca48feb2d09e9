/*
 * Submits a Profile comparison command for one profile through the dialog's submit path, passing
 * along the root reference so submit can use the panel it holds.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.CustomPanelAPI
import kotlin.jvm.internal.Ref

internal class SelectProfileAction(
    private val profile: TargetTestProfile,
    private val dialog: TargetTestRefitDialog,
    private val root: Ref.ObjectRef<CustomPanelAPI>,
) : () -> Unit {
    override fun invoke() {
        TargetTestRefitDialog.buildContentSubmit(dialog, root.element, TargetTestComparison.Command.Profile(profile))
    }
}
