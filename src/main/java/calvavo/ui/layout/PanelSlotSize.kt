/*
 * Plain size holder: minimum width defaults to one, height to zero.
 */
package calvavo.ui.layout

data class PanelSlotSize(
    val minWidth: Float = 1f,
    val height: Float = 0f,
)
