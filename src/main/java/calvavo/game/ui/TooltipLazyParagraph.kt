/*
 * Adds a paragraph to the given tooltip, asking the supplier for fresh text each time it runs.
 */
package calvavo.game.ui

import com.fs.starfarer.api.ui.TooltipMakerAPI

internal class TooltipLazyParagraph(
    private val text: () -> String,
) : (TooltipMakerAPI) -> Unit {
    override fun invoke(it: TooltipMakerAPI) {
        NativeControls.paragraph(it, text(), "tooltip")
    }
}
