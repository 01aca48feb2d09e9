/*
 * Builds the tree description for a number-entry body: a padded column that holds a help text
 * above an external "input" node in prepared mode, styled with inputHeight.
 */
package calvavo.game.ui

import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiEdges
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription
import calvavo.ui.style.UiPalette

object NativeNumberView {
    /**
     * revision is copied straight into the description, and gap sets the column's spacing between
     * the help text and the input.
     */
    fun description(
        inputHeight: Float,
        gap: Float,
        help: String,
        revision: Long = 0L,
        invalid: Boolean = false,
    ): UiTreeDescription {
        // Only an invalid state tints the help text with the palette's warning color; otherwise
        // null is passed, so no color is set.
        val helpColor = if (invalid) UiPalette.reportWarning() else null
        return UiTreeDescription(
            revision = revision,
            root =
                UiNodes.column(
                    key = "number-body",
                    style = UiNodeStyle(padding = UiEdges(20f, 40f, 20f, 50f), gap = gap),
                    children =
                        listOf(
                            UiNodes.text("help", help, color = helpColor),
                            UiNodes.external(
                                "input",
                                "input",
                                0L,
                                UiContentMode.PREPARED,
                                UiNodeStyle(0f, 0f, Float.POSITIVE_INFINITY, inputHeight, inputHeight),
                            ),
                        ),
                ),
        )
    }
}
