/*
 * Builds each mode button for the filter group. Its size comes from the layout cell it will
 * occupy, so the buttons line up with the computed grid.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.TooltipMakerAPI

import lunalib.lunaUI.elements.LunaElement

import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.ui.controls.LunaFilterButton

/**
 * Creates a mode button sized to its layout cell, with the localized marking hint as tooltip.
 */
internal object LabelledFilterButtonFactory : (TooltipMakerAPI, Int, LayoutRect, String) -> LunaElement {
    /**
     * The label is passed as the button text. Every button gets the same marking-hint tooltip,
     * whatever its label or index.
     */
    override fun invoke(holder: TooltipMakerAPI, index: Int, cell: LayoutRect, label: String): LunaElement =
        LunaFilterButton.create(
            content = holder,
            width = cell.width,
            height = cell.height,
            text = label,
            tooltip = I18n.text("hullmods.markingHint"),
            fontRole = "button",
            centered = true,
        )
}
