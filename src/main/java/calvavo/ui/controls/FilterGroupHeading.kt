/*
 * Places a filter-group heading within bounds. Without the section flag it uses a native fitted
 * subheading. With the flag, Typography shortens the text to fit, and a tooltip above shows the
 * full text whenever it was shortened.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI
import calvavo.game.ui.NativeControls
import calvavo.geometry.LayoutRect
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.style.Typography

object FilterGroupHeading {
    fun mount(
        parent: CustomPanelAPI,
        bounds: LayoutRect,
        text: String,
        section: Boolean = false,
    ) {
        if (!section) {
            NativeControls.fittedSubheading(parent, bounds, text)
            return
        }
        val tip = parent.createUIElement(bounds.width, bounds.height, false)
        val fitted = Typography.fit(text, bounds.width, "heading")
        NativeControls.heading(tip, fitted)
        // Sets the height to the bounds, so the heading fills the whole cell whatever its text
        // measures.
        tip.setHeightSoFar(bounds.height)
        if (fitted != text) {
            NativeControls.tooltip(
                tip.prev,
                tip,
                text,
                LayoutDefinitions.filterTooltipWidth,
                TooltipMakerAPI.TooltipLocation.ABOVE,
            )
        }
        parent.addUIElement(tip).inTL(bounds.x, bounds.y)
    }
}
