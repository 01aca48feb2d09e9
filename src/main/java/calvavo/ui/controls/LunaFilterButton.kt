/*
 * Builds filter-style LunaLib buttons inside a tooltip panel. create lays out fitted, styled label
 * text with an above-placed tooltip. action wraps create so that a left click triggers an input
 * binding.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.TooltipMakerAPI
import com.fs.starfarer.api.util.Misc
import lunalib.lunaExtensions.addLunaElement
import lunalib.lunaUI.elements.LunaElement
import calvavo.game.ui.NativeControls
import calvavo.ui.input.ActionInvocation
import calvavo.ui.input.ActionKeyHints
import calvavo.ui.input.ActionOrigin
import calvavo.ui.input.InputBinding
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.style.ControlVisualStyle
import calvavo.ui.style.LunaTreeStyle
import calvavo.ui.style.Typography
import calvavo.ui.style.UiPalette

object LunaFilterButton {
    /**
     * The tooltip text is built by ActionKeyHints from the given tooltip and the binding id.
     */
    internal fun action(content: TooltipMakerAPI, width: Float, height: Float, text: String, tooltip: String,
               binding: InputBinding<*>): LunaElement = create(content, width, height, text,
        ActionKeyHints.tooltip(tooltip, binding.id)).also { button ->
        button.onClick { event ->
            if (!event.isConsumed && event.isLMBDownEvent &&
                binding.trigger(ActionInvocation(ActionOrigin.ELEMENT))) {
                // The sound plays and the event is consumed only when trigger reports success, so
                // an already-consumed event, a non-left press, or an unhandled click leaves the
                // event untouched.
                button.playClickSound(); event.consume()
            }
        }
    }

    /**
     * tooltip defaults to the label text. fontRole selects the Typography role applied to the
     * inner element.
     */
    fun create(content: TooltipMakerAPI, width: Float, height: Float, text: String, tooltip: String = text,
               fontRole: String = "filter", centered: Boolean = false): LunaElement =
        LunaTreeStyle.alignRow(content.addLunaElement(width, height)).also { button ->
            Typography.apply(button.innerElement, fontRole)
            // The text is fitted to a control text width derived from the button width, with
            // accent styling for the selected state.
            LunaTreeStyle.fittedText(button, text, NativeControls.controlTextWidth(width), Misc.getTextColor(),
                ControlVisualStyle.text(UiPalette.accent(), ControlVisualStyle.State.SELECTED))
            // Centered buttons center their text, while the rest use the tree style's source-label
            // alignment.
            if (centered) button.centerText() else LunaTreeStyle.centerSourceLabel(button)
            NativeControls.tooltip(button, tooltip, LayoutDefinitions.filterTooltipWidth,
                TooltipMakerAPI.TooltipLocation.ABOVE)
        }
}
