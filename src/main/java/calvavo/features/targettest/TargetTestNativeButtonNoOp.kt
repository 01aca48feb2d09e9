/*
 * Button-and-tooltip callback that does nothing, for native buttons needing no extra setup.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI

internal data object TargetTestNativeButtonNoOp : (ButtonAPI, TooltipMakerAPI) -> Unit {
    override fun invoke(
        button: ButtonAPI,
        tooltip: TooltipMakerAPI,
    ) = Unit
}
