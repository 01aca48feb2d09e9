/*
 * Bundles three colors; as a data class it compares by value.
 */
package calvavo.api.ui

import java.awt.Color

data class ItemTablePalette(val base: Color, val dark: Color, val bright: Color)
