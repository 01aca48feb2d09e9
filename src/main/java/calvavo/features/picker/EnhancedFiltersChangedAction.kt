/*
 * Tells NativePicker that the enhanced filters changed for this frame's dialog.
 */
package calvavo.features.picker

private class EnhancedFiltersChangedAction(private val frame: NativePicker.Frame) : () -> Unit {

    override fun invoke() {
        NativePicker.requestEnhancedFiltersChanged(frame.dialog)
    }
}
