/*
 * Defers attaching native results, returning the Boolean PickerIntegration.attachNativeResults
 * gives for the held layout and wing flag.
 */
package calvavo.features.picker

internal class AttachNativeResultsAction(
    private val picker: PickerIntegration,
    private val layout: NativePicker.Frame,
    private val wing: Boolean,
) : () -> Boolean {

    override fun invoke(): Boolean {
        return picker.attachNativeResults(
            layout,
            wing,
        )
    }
}
