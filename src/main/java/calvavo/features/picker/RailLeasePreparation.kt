package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.ui.controls.PanelLayout
import calvavo.ui.controls.PanelLayoutMeasurement

/** Rail lease preparation. */
internal class RailLeasePreparation(
    private val railMeasurement: PanelLayoutMeasurement?,
    private val panel: PanelLayout,
    private val picker: UIPanelAPI,
) : (UiContentPreparation) -> UiContentLease {
    /** Mount the source rail into the reserved surface. */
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
