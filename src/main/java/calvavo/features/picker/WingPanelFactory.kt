/*
 * Creates a 1 by 1 custom panel driven by the retained rows holder.
 */
package calvavo.features.picker

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.CustomUIPanelPlugin
import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.ui.CustomPanelAPI

internal class WingPanelFactory(
    private val holder: RetainedPickerRows<FighterWingSpecAPI>
) : () -> CustomPanelAPI {
    /**
     * The holder must implement CustomUIPanelPlugin, since the cast otherwise throws
     * ClassCastException.
     */
    override fun invoke(): CustomPanelAPI =
        Global.getSettings().createCustom(1f, 1f, holder as CustomUIPanelPlugin)
}
