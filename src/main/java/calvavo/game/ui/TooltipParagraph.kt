/*
 * Adds the fixed text as a paragraph to whichever tooltip it is given, passing "tooltip" as the
 * third argument.
 */
package calvavo.game.ui

import com.fs.starfarer.api.ui.TooltipMakerAPI

internal class TooltipParagraph(
    private val text: String,
) : (TooltipMakerAPI) -> Unit {
    override fun invoke(it: TooltipMakerAPI) {
        NativeControls.paragraph(it, text, "tooltip")
    }
}
