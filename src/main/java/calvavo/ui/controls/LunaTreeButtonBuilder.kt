/*
 * Creates a LunaLib element for a tree-style button in a tooltip holder, aligns it as a row and
 * gives it the node's title font.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.Alignment
import com.fs.starfarer.api.ui.TooltipMakerAPI

import lunalib.lunaExtensions.addLunaElement
import lunalib.lunaUI.elements.LunaElement

import calvavo.api.ui.UiNode
import calvavo.game.ui.NativeControls
import calvavo.ui.style.LunaTreeStyle
import calvavo.ui.style.Typography
import calvavo.ui.style.UiPalette

internal class LunaTreeButtonBuilder(private val width: Float, private val height: Float, private val node: UiNode.Button, private val iconPath: String?) : (TooltipMakerAPI, String) -> LunaElement {
    override fun invoke(holder: TooltipMakerAPI, display: String): LunaElement {
        val element = LunaTreeStyle.alignRow(holder.addLunaElement(width, height))
        element.innerElement.setParaFont(Typography.buttonTitleFont(node, height))
        // With an icon, the display text is fitted to the control's text width in the value and
        // accent colors.
        if (iconPath != null) {
            LunaTreeStyle.fittedText(element, display, NativeControls.controlTextWidth(width), UiPalette.detailValue(), UiPalette.accent())
        } else {
            // Without an icon, the element starts with empty text aligned left-middle; the ?. call
            // skips the alignment when no paragraph exists.
            element.addText("", UiPalette.detailValue(), UiPalette.accent(), emptyList())
            element.paragraph?.setAlignment(Alignment.LMID)
        }
        // Centering runs after either branch, so both text setups end up centered.
        element.centerText()
        return element
    }
}
