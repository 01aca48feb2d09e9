/*
 * Each call returns a fresh width function bound to the stored label's text measurement.
 */
package calvavo.game.ui

import com.fs.starfarer.api.ui.LabelAPI

private class FittedTextWidth(
    private val label: LabelAPI,
) : () -> (String) -> Float {
    override fun invoke(): (String) -> Float {
        return label::computeTextWidth
    }
}
