/*
 * Callback that tells NativePicker the enhanced filters of one picker panel changed.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI

internal class EnhancedFiltersAction(private val picker: UIPanelAPI) : () -> Unit {
    override fun invoke() {
        NativePicker.requestEnhancedFiltersChanged(picker)
    }
}
