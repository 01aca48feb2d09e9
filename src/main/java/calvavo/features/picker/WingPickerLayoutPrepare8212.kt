/*
 * Callback that tells NativePicker the captured picker's enhanced filters have changed.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI

internal class WingPickerLayoutPrepare8212(private val picker: UIPanelAPI) : () -> Unit {
    override fun invoke() {
NativePicker.requestEnhancedFiltersChanged(picker)
 }
}
