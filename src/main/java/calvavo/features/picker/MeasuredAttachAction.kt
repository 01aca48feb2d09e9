/*
 * Wraps the native results attach in a UiPerformance measurement under PICKER_ATTACH and returns
 * the Boolean that measure yields.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.diagnostics.ui.UiPerformance

private class MeasuredAttachAction(
    private val dialog: UIPanelAPI,
    private val weapon: Boolean,
    private val picker: PickerIntegration,
    private val layout: NativePicker.Frame,
    private val wing: Boolean,
) : () -> Boolean {

    /**
     * The "weapon" or "wing" label comes from the weapon flag, while the separately held wing flag
     * goes only to the attach call.
     */
    override fun invoke(): Boolean {
        return UiPerformance.measure(
            dialog,
            if (weapon) "weapon" else "wing",
            UiPerformance.Operation.PICKER_ATTACH,
            block = AttachNativeResultsAction(
                picker,
                layout,
                wing,
            ),
        )
    }
}
