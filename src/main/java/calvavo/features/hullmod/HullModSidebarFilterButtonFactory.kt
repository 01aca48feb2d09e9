/*
 * Builds a LunaFilterButton on the given tooltip panel, taking its width and height from the
 * bounds and its text from the label.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.TooltipMakerAPI
import lunalib.lunaUI.elements.LunaElement
import calvavo.geometry.LayoutRect
import calvavo.ui.controls.LunaFilterButton

internal object HullModSidebarFilterButtonFactory : (TooltipMakerAPI, Int, LayoutRect, String) -> LunaElement {
    override fun invoke(
        panel: TooltipMakerAPI,
        row: Int,
        bounds: LayoutRect,
        label: String
    ) =
        LunaFilterButton.create(panel, bounds.width, bounds.height, label)
}
