/*
 * Adds a given panel to the picker dialog, pinned at its top-left corner with zero offset.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.CustomPanelAPI

internal class WingPanelAttacher(
    private val frame: NativePicker.Frame
) : (CustomPanelAPI) -> Unit {
    override fun invoke(panel: CustomPanelAPI) {
        frame.dialog.addComponent(panel).inTL(0f, 0f)
    }
}
