/*
 * Logs one geometry diagnostic for the hullmod table under the dialog's hullmod lifecycle. It
 * compares the planned table bounds, converted to screen space relative to the layout parent, with
 * the table's actual screen bounds.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI

import calvavo.diagnostics.RFDebugLog
import calvavo.diagnostics.ui.PickerDiagnosticAdapter
import calvavo.diagnostics.ui.UiGeometryDiagnostics

internal class EmitTableDiagnostics(
    private val dialog: UIPanelAPI,
    private val layoutParent: UIPanelAPI,
    private val plan: HullModLayoutPlan,
    private val table: UIPanelAPI,
) : () -> Unit {
    override fun invoke() {
        UiGeometryDiagnostics.emit(
            dialog,
            "hullmod",
            RFDebugLog.lifecycle(dialog, "hullmod"),
            "hullmod.table",
            PickerDiagnosticAdapter.plannedInScreen(layoutParent, plan.tableBounds),
            PickerDiagnosticAdapter.actualInScreen(table),
        )
    }
}
