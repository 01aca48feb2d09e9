/*
 * Builds square inline buttons for numbered groups 1 to 10, labelled by key digit with group 10
 * shown as 0. Create checks the group and the cell size, then styles the label, adds a tooltip and
 * wires a click handler. The handler submits the group only on an unconsumed left press while
 * canInteract allows it, then plays a sound and consumes the event.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.TooltipMakerAPI
import com.fs.starfarer.api.util.Misc
import lunalib.lunaExtensions.addLunaElement
import lunalib.lunaUI.elements.LunaElement
import calvavo.game.ui.NativeControls
import calvavo.localization.I18n
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.style.ControlVisualStyle
import calvavo.ui.style.LunaTreeStyle
import calvavo.ui.style.Typography
import calvavo.ui.style.UiPalette

internal object NumberedGroupButton {
    fun label(group: Int): String {
        // Groups outside 1..10 throw IllegalArgumentException; label(3) gives "3" and label(10)
        // gives "0".
        require(group in 1..10) { "Invalid numbered group" }
        return if (group == 10) "0" else group.toString()
    }

    /** Creates a square inline button that submits its numbered group on left click. */
    fun create(
        content: TooltipMakerAPI,
        width: Float,
        height: Float,
        group: Int,
        canInteract: () -> Boolean = { true },
        submitSelection: (Int) -> Unit,
    ): LunaElement {
        val label = label(group)
        require(width.isFinite() && height.isFinite() && width > 0f && height > 0f) {
            "Invalid numbered group cell"
        }
        // A width of 24 with a height of 24.005 passes, because the difference is below 0.01.
        require(kotlin.math.abs(width - height) < 0.01f) { "Invalid numbered group cell" }
        val button = LunaTreeStyle.alignRow(content.addLunaElement(width, height))
        Typography.apply(button.innerElement, "button")
        button.addText(
            label,
            Misc.getTextColor(),
            ControlVisualStyle.text(
                UiPalette.accent(),
                ControlVisualStyle.State.SELECTED,
            ),
            emptyList(),
        )
        button.centerText()
        NativeControls.tooltip(
            button,
            I18n.text("groups.inlineTooltip", "group" to label),
            LayoutDefinitions.sourceTreeTooltipWidth,
            TooltipMakerAPI.TooltipLocation.ABOVE,
        )
        button.onClick { event ->
            if (!canInteract()) return@onClick
            if (!event.isConsumed && event.isLMBDownEvent) {
                submitSelection(group)
                button.playClickSound()
                // Consuming the event keeps later handlers from acting on the same press.
                event.consume()
            }
        }
        return button
    }
}
