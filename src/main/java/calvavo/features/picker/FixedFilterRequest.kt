/*
 * Tells the native picker that its enhanced filters changed, for use as a filter-row callback.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI

class FixedFilterRequest(val picker: UIPanelAPI) : () -> Unit {
    override fun invoke() {
        NativePicker.requestEnhancedFiltersChanged(picker)
    }
}
