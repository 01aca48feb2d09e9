/*
 * Builds the fixed filter row on the preparation surface and hands it to the fixed panel,
 * returning the panel's lease.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI

import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.geometry.LayoutRect
import calvavo.ui.controls.FilterRow
import calvavo.ui.controls.PanelLayout
import calvavo.ui.controls.PanelLayoutMeasurement

internal class FixedPanelPreparation(
    private val fixedBounds: LayoutRect,
    private val picker: UIPanelAPI,
    private val fixedPanel: PanelLayout,
    private val fixedMeasurement: PanelLayoutMeasurement?
) : (UiContentPreparation) -> UiContentLease {
    override fun invoke(context: UiContentPreparation): UiContentLease {
        val fixed = FilterRow(
            context.surface as UIPanelAPI,
            fixedBounds.width,
            fixedBounds.height,
            picker,
            false,
            FixedFilterChanged(picker)
        )
        fixed.opaque = true
        // Arranging needs a measurement and throws IllegalArgumentException when it is null. It
        // runs before insertFragment so the panel is laid out before the row is inserted.
        fixedPanel.arrange(requireNotNull(fixedMeasurement))
        return fixedPanel.insertFragment(fixed, context)
    }
}
