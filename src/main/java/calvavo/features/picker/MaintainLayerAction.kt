/*
 * Calls NativePicker.maintainPickerLayer on the held dialog, which throws when invoked if it is
 * null.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI

internal class MaintainLayerAction(
    private val dialog: UIPanelAPI?,
) : () -> Unit {

    override fun invoke() {
        NativePicker.maintainPickerLayer(dialog!!)
    }
}
