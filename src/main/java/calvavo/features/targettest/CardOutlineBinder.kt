/*
 * Hooks a card button into the dialog's outline bindings, so that the card's outline follows
 * whether its profile is the one selected in the draft.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI
import calvavo.ui.controls.SelectionOutline

internal class CardOutlineBinder(
    private val dialog: TargetTestRefitDialog,
    private val profile: TargetTestProfile,
    private val targetCards: MutableList<SelectionOutline.Binding>,
) : (ButtonAPI, TooltipMakerAPI) -> Unit {
    override fun invoke(control: ButtonAPI, tooltip: TooltipMakerAPI) {
        // Each call makes a new check, which reads the draft when evaluated rather than when
        // bound.
        TargetTestRefitDialog.buildContentCardOutline(
            targetCards,
            control,
            ProfileSelectedCheck4(dialog, profile),
        )
    }
}
