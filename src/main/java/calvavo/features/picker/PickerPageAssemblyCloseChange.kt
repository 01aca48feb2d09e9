/*
 * Callback that closes the optional pending native change and does nothing when there is none.
 */
package calvavo.features.picker

import calvavo.ui.controls.UiPreparedChange

internal class PickerPageAssemblyCloseChange(
    private val nativeChange: UiPreparedChange?
) : () -> Unit {
    override fun invoke() {
        nativeChange?.close()
    }
}
