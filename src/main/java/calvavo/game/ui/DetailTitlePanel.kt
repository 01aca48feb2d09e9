/*
 * Panel plugin that passes every button press id, which may be null, to the supplied callback.
 */
package calvavo.game.ui

import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin

class DetailTitlePanel(private val onPressed: (Any?) -> Unit) : BaseCustomUIPanelPlugin() {
    override fun buttonPressed(buttonId: Any?) { onPressed(buttonId) }
}
