/*
 * Runs the hull mod dialog's follow-up steps in a fixed order: remembering sources, keeping the
 * dialog on top, resizing columns, then constraining its position. All steps except the resize are
 * timed by UiPerformance under the hullmod domain, each with its own operation.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI

import kotlin.jvm.internal.Ref

import calvavo.diagnostics.ui.UiPerformance

internal class ModifyImplMeasure(
    private val dialog: UIPanelAPI,
    private val coreUI: UIPanelAPI
) : () -> Unit {
    override fun invoke() {
        UiPerformance.measure(
            owner = dialog,
            panel = "hullmod",
            operation = UiPerformance.Operation.HULLMOD_SOURCE_MEMORY,
            block = RememberSourcesAction
        )
        UiPerformance.measure(
            owner = dialog,
            panel = "hullmod",
            operation = UiPerformance.Operation.HULLMOD_LAYER,
            block = KeepDialogOnTopAction(dialog)
        )
        // Column resizing runs untimed, between layering and positioning.
        HullModUI.resizeColumns(coreUI, dialog)
        // A fresh flag per call is shared by two objects: the position action writes it and the
        // extra map reads it. For example, a constraint that returns true shows up as resolved 1
        // whenever the map is read afterward.
        val resolvedPosition = Ref.BooleanRef()
        UiPerformance.measure(
            owner = dialog,
            panel = "hullmod",
            operation = UiPerformance.Operation.HULLMOD_POSITION,
            context = ResolvedPositionMap(resolvedPosition),
            block = ConstrainDialogPositionAction(
                resolvedPosition = resolvedPosition,
                dialog = dialog
            )
        )
    }
}
