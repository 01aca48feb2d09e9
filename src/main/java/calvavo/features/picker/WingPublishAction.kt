/*
 * Deferred action that publishes a prepared wing page arrangement through the picker's native
 * projection when invoked.
 */
package calvavo.features.picker

internal class WingPublishAction(
    private val frame: NativePicker.Frame,
    private val arrangement: PickerPageArrangement
) : () -> Unit {
    override fun invoke() {
        PickerIntegration.publishWithNativeProjection(frame, arrangement)
    }
}
