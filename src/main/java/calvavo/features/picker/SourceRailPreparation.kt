/*
 * Mounts the picker source rail at the top-left of the preparation surface and returns only the
 * lease from the mount result.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI

import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.ui.controls.PanelLayout
import calvavo.ui.controls.PanelLayoutMeasurement

internal class SourceRailPreparation(
    private val railMeasurement: PanelLayoutMeasurement?,
    private val panel: PanelLayout,
    private val picker: UIPanelAPI
) : (UiContentPreparation) -> UiContentLease {
    override fun invoke(context: UiContentPreparation): UiContentLease {
        val surface = context.surface as UIPanelAPI
        // requireNotNull throws IllegalArgumentException if no rail measurement was taken. Zero
        // offsets place the rail at the surface origin.
        return surface.mountPickerRail(
            0f,
            0f,
            requireNotNull(railMeasurement),
            panel,
            picker,
            context
        ).lease
    }
}
