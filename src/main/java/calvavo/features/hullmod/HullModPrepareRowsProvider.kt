/*
 * Binds the dialog, table and row window once, so each call rebuilds the visible rows through
 * HullModMarkOverlay.prepareRows.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.features.picker.VisibleRow

internal class HullModPrepareRowsProvider(
    private val dialog: UIPanelAPI,
    private val table: UIPanelAPI,
    private val window: HullModMarkOverlay.RowWindow
) : () -> List<VisibleRow<HullModMarkOverlay.HullModRowVisual>> {
    override fun invoke(): List<VisibleRow<HullModMarkOverlay.HullModRowVisual>> =
        HullModMarkOverlay.prepareRows(dialog, table, window)
}
