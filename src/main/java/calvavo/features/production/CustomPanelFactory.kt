/*
 * Creates a custom panel sized to the rectangle's width and height, with the deferred actions
 * object as its panel plugin. The cast throws if actions isn't a CustomUIPanelPlugin.
 */
package calvavo.features.production

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.CustomUIPanelPlugin
import com.fs.starfarer.api.ui.CustomPanelAPI

import calvavo.geometry.LayoutRect
import calvavo.ui.input.DeferredUiActions

internal class CustomPanelFactory(
    private val place: LayoutRect,
    private val actions: DeferredUiActions
) : () -> CustomPanelAPI {
    override fun invoke(): CustomPanelAPI =
        Global.getSettings().createCustom(place.width, place.height, actions as CustomUIPanelPlugin)
}
