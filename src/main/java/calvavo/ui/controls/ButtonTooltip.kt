/*
 * Fills a button's tooltip with its help text, taking the help text and title from optional live
 * suppliers and falling back to the fixed strings.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.TooltipMakerAPI

import calvavo.game.ui.NativeControls
import calvavo.ui.style.Typography

internal class ButtonTooltip(private val tooltipState: (() -> String)?, private val tooltip: String, private val textState: (() -> String)?, private val text: String, private val label: String?, private val width: Float, private val fontPath: String?, private val height: Float, private val iconOnly: Boolean) : (TooltipMakerAPI) -> Unit {
    override fun invoke(tip: TooltipMakerAPI) {
        val current = tooltipState?.invoke() ?: tooltip
        val title = textState?.invoke() ?: text
        // With a live title the label is refit to the control's text width and font; without one
        // the fixed label is compared as given.
        val tooltipLabel = if (textState == null) label else {
            Typography.fitFont(title, NativeControls.controlTextWidth(width), fontPath ?: Typography.filterFont(text, height))
        }
        // The title is repeated above the help text when the button shows it shortened or only as an icon
        val content = if (tooltipLabel == title && !iconOnly) current else if (current.isEmpty()) title else "$title\n$current"
        // For example, if the label equals the title on a button that is not icon-only, only the
        // help text is shown, and an empty help text shows just the title.
        NativeControls.paragraph(tip, content, "tooltip")
    }
}
