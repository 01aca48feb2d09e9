/*
 * Builds one native button in a tooltip holder, choosing a folder tab when the tab flag is set and
 * a plain action button otherwise.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.CutStyle
import com.fs.starfarer.api.ui.TooltipMakerAPI

import calvavo.game.ui.NativeControls

internal class ActionButtonFactory(private val tab: Boolean, private val token: Int, private val width: Float, private val height: Float, private val cutStyle: CutStyle) : (TooltipMakerAPI, String) -> ButtonAPI {
    /**
     * Both branches get the same display text, token, size and cut style, so only the kind of
     * control differs.
     */
    override fun invoke(holder: TooltipMakerAPI, display: String): ButtonAPI = if (tab) NativeControls.folderTab(
        holder,
        display,
        token,
        width,
        height,
        cutStyle
    ) else NativeControls.actionButton(holder, display, token, width, height, cutStyle)
}
