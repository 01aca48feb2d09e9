/*
 * Fills a tooltip with a parameter's current value text, read from the dialog each time the
 * tooltip is built.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.TooltipMakerAPI
import calvavo.game.ui.NativeControls

internal class ParameterTooltipAction(
    private val dialog: TargetTestRefitDialog,
    private val parameter: TargetTestCustomParameter
) : (TooltipMakerAPI) -> Unit {
    override fun invoke(help: TooltipMakerAPI) {
        NativeControls.paragraph(help, dialog.currentValueText(parameter))
    }
}
