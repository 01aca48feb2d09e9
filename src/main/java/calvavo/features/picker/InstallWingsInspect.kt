/*
 * Hands the wing detail inspector the arrangement's page and inspector bounds, the frame, the
 * mounted wing and carrier, plus a sidebar surface supplier.
 */
package calvavo.features.picker

import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.loading.FighterWingSpecAPI
import calvavo.features.details.WingDetailInspector

internal class InstallWingsInspect(
    private val arrangement: PickerPageArrangement,
    private val frame: NativePicker.Frame,
    private val mountedSpec: FighterWingSpecAPI?,
    private val carrier: ShipAPI?
) : () -> Unit {
    override fun invoke() {
        // A fresh InstallWingsSidebarSurface is passed, so the inspector reads the sidebar surface
        // from this same arrangement whenever it calls it.
        WingDetailInspector.contribute(
            arrangement.page,
            frame,
            arrangement.inspectorBounds,
            mountedSpec,
            // The carrier is only relevant when a wing is mounted
            if (mountedSpec == null) null else carrier,
            InstallWingsSidebarSurface(arrangement)
        )
    }
}
