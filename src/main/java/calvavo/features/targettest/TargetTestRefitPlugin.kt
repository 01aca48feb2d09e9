/*
 * Panel plugin for the target test refit dialog that turns button presses into queued dialog
 * commands and paints the dialog background. It reads shared dialog state on every press, so
 * presses are dropped while the dialog is closed, no longer the root panel, setting up its tree,
 * or showing a selector or number input.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.ui.CustomPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiTreeState
import calvavo.geometry.LayoutRect

internal class TargetTestRefitPlugin(
    private val dialog: TargetTestRefitDialog,
    private val root: Ref.ObjectRef<CustomPanelAPI?>,
    private val frame: LayoutRect,
    private val width: Float,
    private val height: Float
) : BaseCustomUIPanelPlugin() {

    override fun buttonPressed(buttonId: Any?) {
        // Only react while this dialog's panel is the live, idle root.
        if (dialog.closed || dialog.panel !== (root.element ?: throw UninitializedPropertyAccessException("lateinit property root has not been initialized")) || dialog.setupTree?.state() != UiTreeState.ACTIVE || dialog.selectors.isOpen || dialog.nativeNumberOpen) return
        if (buttonId == null) return
        // Custom actions always pass; other ids must match an enabled bound button.
        if (buttonId is TargetTestRefitDialog.CustomAction || dialog.bindings.any { it.command == buttonId && it.button.isEnabled }) {
            // Skipping an id that is already pending keeps a repeated click from queuing the same
            // command twice.
            if (!dialog.pendingContains(buttonId)) dialog.enqueue(buttonId)
        }
    }

    /**
     * The frame bounds and size are fixed when the plugin is constructed and passed unchanged to
     * the dialog on every draw.
     */
    override fun renderBelow(alphaMult: Float) = dialog.drawBackground(width, height, frame.x, frame.y, frame.width, frame.height, alphaMult)
}
