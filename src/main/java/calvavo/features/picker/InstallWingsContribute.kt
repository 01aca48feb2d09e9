/*
 * Adds wing decorations to the arrangement's page for the frame, using PickerIntegration's shared
 * wing state.
 */
package calvavo.features.picker

internal class InstallWingsContribute(
    private val arrangement: PickerPageArrangement,
    private val frame: NativePicker.Frame
) : () -> Unit {
    override fun invoke() {
        WingDecorations.contribute(
            arrangement.page,
            frame,
            PickerIntegration.wingState
        )
    }
}
