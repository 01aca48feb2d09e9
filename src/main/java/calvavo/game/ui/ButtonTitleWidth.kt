/*
 * Returns the width the stored label computes for the given string of text.
 */
package calvavo.game.ui

import com.fs.starfarer.api.ui.LabelAPI

private class ButtonTitleWidth(
    private val label: LabelAPI,
) : (String) -> Float {
    override fun invoke(text: String): Float {
        return label.computeTextWidth(text)
    }
}
