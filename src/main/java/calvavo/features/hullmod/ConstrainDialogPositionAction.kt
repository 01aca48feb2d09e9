/*
 * Runs HullModUI.constrainDialogPosition on the dialog and stores its Boolean result in the shared
 * reference, where a paired reader can see it.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI

import kotlin.jvm.internal.Ref

internal class ConstrainDialogPositionAction(
    private val resolvedPosition: Ref.BooleanRef,
    private val dialog: UIPanelAPI
) : () -> Unit {
    override fun invoke() {
        resolvedPosition.element = HullModUI.constrainDialogPosition(dialog)
    }
}
