/*
 * Bundles three colors under one value; nothing here derives or checks them.
 */
package calvavo.ui.style

import java.awt.Color

data class ControlColors(val base: Color, val background: Color, val bright: Color)
