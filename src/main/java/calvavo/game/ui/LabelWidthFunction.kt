/*
 * Turns a label into a plain text-to-width function that uses the label's own measurement.
 */
package calvavo.game.ui

import com.fs.starfarer.api.ui.LabelAPI

internal class LabelWidthFunction(
    private val label: LabelAPI,
) : (String) -> Float {
    override fun invoke(text: String): Float {
        return label.computeTextWidth(text)
    }
}
