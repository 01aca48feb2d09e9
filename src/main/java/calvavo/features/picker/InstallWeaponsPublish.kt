/*
 * Publishes a weapon picker frame with its page arrangement through PickerIntegration's
 * native-projection path.
 */
package calvavo.features.picker

private class InstallWeaponsPublish(
    private val frame: NativePicker.Frame,
    private val arrangement: PickerPageArrangement
) : () -> Unit {
    override fun invoke() {
        PickerIntegration.publishWithNativeProjection(
            frame,
            arrangement
        )
    }
}
