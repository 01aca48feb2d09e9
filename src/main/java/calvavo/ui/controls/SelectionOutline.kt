/*
 * Draws a colored outline around a button with raw OpenGL, plus a translucent fill when it is
 * selected. appearance picks a state from the enabled and selected flags, and render turns that
 * state into layers and paints them. Binding reads selection from a lambda instead of the checked
 * flag and always includes idle outlines. All GL state changes sit between a push and a pop of
 * attributes.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.ButtonAPI
import java.awt.Color
import org.lwjgl.opengl.GL11
import calvavo.game.ui.bottom
import calvavo.game.ui.height
import calvavo.game.ui.left
import calvavo.game.ui.width
import calvavo.geometry.LayoutRect
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.SelectionOutlineLayout
import calvavo.ui.style.UiPalette

internal object SelectionOutline {
    enum class Appearance {
        SELECTED,
        IDLE,
        DISABLED
    }

    class Binding(val button: ButtonAPI, private val selected: () -> Boolean) {
        fun selected(): Boolean = selected.invoke()

        fun appearance(): Appearance? {
            return SelectionOutline.appearance(button.isEnabled, selected(), includeIdle = true)
        }

        fun render(alphaMult: Float) {
            SelectionOutline.render(button, alphaMult, includeIdle = true, selected = selected())
        }
    }

    /**
     * Selection counts only when the button is enabled; any other case gives null unless
     * includeIdle is set. Example: disabled and selected gives null by default but DISABLED with
     * includeIdle, and enabled but unselected gives IDLE.
     */
    fun appearance(
        enabled: Boolean,
        selected: Boolean,
        includeIdle: Boolean = false
    ): Appearance? {
        return when {
            enabled && selected -> Appearance.SELECTED
            !includeIdle -> null
            !enabled -> Appearance.DISABLED
            else -> Appearance.IDLE
        }
    }

    fun render(
        button: ButtonAPI,
        alphaMult: Float,
        includeIdle: Boolean = false,
        selected: Boolean = button.isChecked
    ) {
        // Skips all drawing for NaN, infinite, zero or negative alpha, since nothing would be
        // visible.
        if (!alphaMult.isFinite() || alphaMult <= 0f) {
            return
        }
        val appearance = appearance(
            enabled = button.isEnabled,
            selected = selected,
            includeIdle = includeIdle
        ) ?: return
        val selectedAppearance = appearance == Appearance.SELECTED
        // Unselected outlines use half the accent width and get no inset or fill, so idle and
        // disabled borders look thinner than a selection.
        val layers = SelectionOutlineLayout.layers(
            bounds = LayoutRect(
                button.left,
                button.bottom,
                button.width,
                button.height
            ),
            borderWidth = LayoutDefinitions.selectedAccentWidth *
                if (selectedAppearance) 1f else 0.5f,
            innerInset = if (selectedAppearance) LayoutDefinitions.selectedCardInset else 0f,
            includeFill = selectedAppearance
        )
        // With nothing to paint, the attribute push is skipped entirely.
        if (layers.fill == null && layers.outline.isEmpty()) {
            return
        }
        // Save all attribute bits
        GL11.glPushAttrib(0xFFFFF)
        // The finally block makes the pop run even if a draw call throws, so the pushed state
        // never leaks.
        try {
            GL11.glDisable(GL11.GL_TEXTURE_2D)
            GL11.glDisable(GL11.GL_DEPTH_TEST)
            GL11.glDisable(GL11.GL_ALPHA_TEST)
            GL11.glDisable(GL11.GL_CULL_FACE)
            GL11.glEnable(GL11.GL_BLEND)
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA)

            val color: Color = when (appearance) {
                Appearance.SELECTED -> UiPalette.accent()
                Appearance.IDLE -> UiPalette.nativeItemBorder(hovered = false)
                Appearance.DISABLED -> UiPalette.nativeItemDisabledBorder()
            }
            // The fill is drawn before the outline so the edges sit on top; its alpha is the fixed
            // card fill alpha scaled by alphaMult.
            layers.fill?.let { fill ->
                GL11.glColor4f(
                    color.red / 255f,
                    color.green / 255f,
                    color.blue / 255f,
                    alphaMult * LayoutDefinitions.selectedCardFillAlpha
                )
                GL11.glRectf(fill.x, fill.y, fill.x + fill.width, fill.y + fill.height)
            }
            // Selected outlines use the fixed accent alpha, while idle and disabled outlines keep
            // the palette color's own alpha; both are scaled by alphaMult.
            GL11.glColor4f(
                color.red / 255f,
                color.green / 255f,
                color.blue / 255f,
                alphaMult * if (selectedAppearance) {
                    LayoutDefinitions.selectedAccentAlpha
                } else {
                    color.alpha / 255f
                }
            )
            layers.outline.forEach { edge ->
                GL11.glRectf(edge.x, edge.y, edge.x + edge.width, edge.y + edge.height)
            }
        } finally {
            GL11.glPopAttrib()
        }
    }
}
