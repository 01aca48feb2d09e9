/*
 * Mounts the picker rail at the top-left corner of the surface that a UI content preparation
 * supplies, and returns the lease that mounting produces.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI

import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.ui.controls.PanelLayout
import calvavo.ui.controls.PanelLayoutMeasurement

private class RailContentPreparer(
    private val railMeasurement: PanelLayoutMeasurement?,
    private val panel: PanelLayout,
    private val picker: UIPanelAPI,
) : (UiContentPreparation) -> UiContentLease {
    /**
     * Throws if railMeasurement is null or the surface is not a UIPanelAPI, so the rail must be
     * measured before this is invoked.
     */
    override fun invoke(context: UiContentPreparation): UiContentLease =
        (context.surface as UIPanelAPI).mountPickerRail(
            x = 0f,
            y = 0f,
            measurement = requireNotNull(railMeasurement),
            layout = panel,
            dialog = picker,
            context = context,
        ).lease
}
