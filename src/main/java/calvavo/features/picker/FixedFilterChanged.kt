/*
 * Change callback for the fixed filter row. It asks NativePicker to signal that the enhanced
 * filters changed on its picker.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI

internal class FixedFilterChanged(
    private val picker: UIPanelAPI
) : () -> Unit {
    override fun invoke() {
        NativePicker.requestEnhancedFiltersChanged(picker)
    }
}
