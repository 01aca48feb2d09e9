/*
 * Builds a custom panel placed at the given frame. The panel paints a solid surface colour beneath
 * its children and, whenever the divider callback returns a rectangle, draws a section divider
 * over them.
 */
package calvavo.ui.dialogs

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.ui.CustomPanelAPI
import org.lwjgl.opengl.GL11.*
import calvavo.game.ui.NativeControls
import calvavo.game.ui.actualRect
import calvavo.geometry.LayoutRect
import calvavo.ui.style.UiPalette

object CatalogSurface {
    fun create(frame: LayoutRect, divider: () -> LayoutRect? = { null }): CustomPanelAPI {
        // Both render methods capture the panel before it exists, so it is declared lateinit here
        // and assigned from createCustom's result further down.
        lateinit var panel: CustomPanelAPI
        val plugin = object : BaseCustomUIPanelPlugin() {
            override fun render(alphaMult: Float) {
                divider()?.let { NativeControls.sectionDivider(panel, it, false, alphaMult) }
            }

            override fun renderBelow(alphaMult: Float) {
                val bounds = panel.actualRect()
                val color = UiPalette.surface()
                // All GL attributes are pushed, then popped in finally, so the texture and blend
                // changes never leak into later drawing, even if a call throws.
                glPushAttrib(GL_ALL_ATTRIB_BITS)
                try {
                    glDisable(GL_TEXTURE_2D)
                    glEnable(GL_BLEND)
                    glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA)
                    // The palette channels are scaled from 0–255 down to 0–1. The colour's own
                    // alpha is replaced by alphaMult, so the surface fades together with the
                    // panel.
                    glColor4f(
                        color.red / 255f,
                        color.green / 255f,
                        color.blue / 255f,
                        alphaMult
                    )
                    glRectf(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height)
                } finally {
                    glPopAttrib()
                }
            }
        }
        panel = Global.getSettings().createCustom(frame.width, frame.height, plugin)
        panel.position.setLocation(frame.x, frame.y)
        return panel
    }
}
