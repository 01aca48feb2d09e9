/*
 * Builds the close control for a details view. The button is a checkbox-style "X" in the accent
 * color, sized to fill the given surface, with a localized tooltip shown below it.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI

import calvavo.game.ui.NativeControls
import calvavo.game.ui.getHeight
import calvavo.game.ui.getWidth
import calvavo.localization.I18n
import calvavo.ui.style.UiPalette

internal object DetailCloseControlFactory {
  internal fun fill(surface: CustomPanelAPI, tooltipWidth: Float): DetailCloseControl {
    // The element takes the surface's full width and height so that the button can span all of it.
    val tip = surface.createUIElement(surface.getWidth(), surface.getHeight(), false)
    val button = NativeControls.areaCheckbox(
      tip,
      "X",
      "close-details",
      UiPalette.accent(),
      surface.getWidth(),
      surface.getHeight(),
      false,
    )
    NativeControls.tooltip(button, tip, I18n.text("details.close"), tooltipWidth, TooltipMakerAPI.TooltipLocation.BELOW)
    // The element is attached only after the button and its tooltip have been set up on it.
    NativeControls.attach(surface, tip)
    return DetailCloseControl(surface, button)
  }
}
