/*
 * Bundles a close button with the panel surface it is drawn on.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.CustomPanelAPI

internal data class DetailCloseControl(
  val surface: CustomPanelAPI,
  val button: ButtonAPI,
)
