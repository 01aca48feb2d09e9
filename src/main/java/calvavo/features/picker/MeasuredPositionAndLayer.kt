/*
 * Times two picker steps in order under UiPerformance: positioning on screen, then layer upkeep.
 * Both are tagged "wing" when the fighter flag is set and "weapon" otherwise.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.diagnostics.ui.UiPerformance

private class MeasuredPositionAndLayer(
    private val dialog: UIPanelAPI?,
    private val fighter: Boolean,
) : () -> Unit {

    override fun invoke() {
        // The dialog must be non-null here; a null one throws before any timing starts.
        UiPerformance.measure(
            dialog!!,
            if (fighter) "wing" else "weapon",
            UiPerformance.Operation.PICKER_POSITION,
            block = PositionOnScreenAction(
                dialog,
                fighter,
            ),
        )

        // Layer upkeep is timed on its own, under PICKER_LAYER, only after positioning has
        // returned.
        UiPerformance.measure(
            dialog!!,
            if (fighter) "wing" else "weapon",
            UiPerformance.Operation.PICKER_LAYER,
            block = MaintainLayerAction(dialog),
        )
    }
}
