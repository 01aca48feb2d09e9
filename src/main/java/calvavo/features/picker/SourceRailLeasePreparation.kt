package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.ui.controls.PanelLayout
import calvavo.ui.controls.PanelLayoutMeasurement

/** Source-rail lease preparation. */
internal class SourceRailLeasePreparation(
    private val railMeasurement: PanelLayoutMeasurement?,
    private val panel: PanelLayout,
    private val picker: UIPanelAPI,
) : (UiContentPreparation) -> UiContentLease {
    /** Mount the source rail onto the prepared surface. */
    override fun invoke(
        context: UiContentPreparation,
    ): UiContentLease = (context.surface as UIPanelAPI).mountPickerRail(
        x = 0f,
        y = 0f,
        measurement = requireNotNull(railMeasurement),
        layout = panel,
        dialog = picker,
        context = context,
    ).lease
}
