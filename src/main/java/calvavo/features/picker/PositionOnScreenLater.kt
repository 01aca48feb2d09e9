/*
 * Positions the dialog on screen when invoked; the held weapon flag is inverted into
 * positionOnScreen's fighter argument.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI

private class PositionOnScreenLater(
    private val dialog: UIPanelAPI,
    private val weapon: Boolean,
) : () -> Unit {

    override fun invoke() {
        // Non-weapon pickers are fighter pickers
        NativePicker.positionOnScreen(dialog, !weapon)
    }
}
