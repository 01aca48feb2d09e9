/*
 * Replaces the title's text, then runs the auto-size slot on the label so its size follows the new
 * text.
 */
package calvavo.game.ui

import com.fs.starfarer.api.ui.LabelAPI

private class AreaCheckboxTextWriter(
    private val title: LabelAPI,
    private val autoSize: GameAccess.MethodSlot,
) : (String) -> Unit {
    override fun invoke(text: String) {
        title.setText(text)
        autoSize.invoke(title)
    }
}
