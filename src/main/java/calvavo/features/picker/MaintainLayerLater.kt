/*
 * Invoking it calls NativePicker.maintainPickerLayer on the held dialog.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI

private class MaintainLayerLater(
    private val dialog: UIPanelAPI,
) : () -> Unit {

    override fun invoke() {
        NativePicker.maintainPickerLayer(dialog)
    }
}
