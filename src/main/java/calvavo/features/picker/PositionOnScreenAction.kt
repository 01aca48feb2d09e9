/*
 * Positions the held dialog on screen as a fighter or weapon picker; a null dialog throws when
 * invoked.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI

internal class PositionOnScreenAction(
    private val dialog: UIPanelAPI?,
    private val fighter: Boolean,
) : () -> Unit {

    override fun invoke() {
        NativePicker.positionOnScreen(dialog!!, fighter)
    }
}
