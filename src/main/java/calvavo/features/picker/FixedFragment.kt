/*
 * Builds the fixed filter row as a content fragment. It creates an opaque FilterRow on the context
 * surface, sized to the fixed bounds, then arranges the fixed panel from its measurement and
 * inserts the row, returning the resulting lease.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.geometry.LayoutRect
import calvavo.ui.controls.FilterRow
import calvavo.ui.controls.PanelLayout
import calvavo.ui.controls.PanelLayoutMeasurement

class FixedFragment(
    val fixedBounds: LayoutRect,
    val picker: UIPanelAPI,
    val fixedPanel: PanelLayout,
    val fixedMeasurement: PanelLayoutMeasurement?
) : (UiContentPreparation) -> UiContentLease {
    override fun invoke(context: UiContentPreparation): UiContentLease {
        val fixed = FilterRow(context.surface as UIPanelAPI, fixedBounds.width, fixedBounds.height, picker, onFiltersChanged = FixedFilterRequest(picker))
        fixed.opaque = true
        // A null measurement throws IllegalArgumentException here, before the panel is arranged or
        // anything is inserted.
        val measurement = requireNotNull(fixedMeasurement)
        fixedPanel.arrange(measurement)
        return fixedPanel.insertFragment(fixed, context)
    }
}
