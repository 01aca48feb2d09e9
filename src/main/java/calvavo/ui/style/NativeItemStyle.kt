/*
 * Paints a themed backdrop behind a native item component using immediate-mode OpenGL. emphasis
 * reads a ratio keyed by hover and state, tokens turns it into colors and alphas, and render draws
 * them. The component overload clips the item to the viewport and passes the rectangle to the
 * bounds overload. That overload does nothing when theming is off or the area is empty. Otherwise
 * it fills a neutralizer rectangle, then a surface rectangle over the same area, then an optional
 * border, all scaled by the caller's alpha.
 */
package calvavo.ui.style

import com.fs.starfarer.api.ui.UIComponentAPI
import java.awt.Color
import org.lwjgl.opengl.GL11
import calvavo.game.ui.NativeGeometry
import calvavo.game.ui.drawBorder
import calvavo.geometry.LayoutRect

object NativeItemStyle {
    enum class State {
        ENABLED,
        DISABLED,
        UNKNOWN,
    }

    enum class SurfaceRole {
        RESULT,
        MOUNTED,
    }

    data class Tokens(
        val neutralizer: Color,
        val neutralizerAlpha: Float,
        val surface: Color,
        val surfaceAlpha: Float,
        val border: Color?,
        val borderAlpha: Float,
    )

    /**
     * Hover only changes the key for enabled items, so a hovered disabled item still reads
     * "recipe.nativeItem.disabled".
     */
    fun emphasis(hovered: Boolean = false, state: State = State.ENABLED): Float {
        val suffix = when (state) {
            State.ENABLED -> if (hovered) "hovered" else "enabled"
            State.DISABLED -> "disabled"
            State.UNKNOWN -> "unknown"
        }
        return ColorDefinitions.ratio("recipe.nativeItem.$suffix")
    }

    fun tokens(
        hovered: Boolean = false,
        state: State = State.ENABLED,
        role: SurfaceRole = SurfaceRole.RESULT,
    ): Tokens {
        val emphasis = emphasis(hovered, state)
        // The surface factor rises from enabled to unknown: with emphasis 0.8, enabled gives 0.16,
        // disabled 0.36 and unknown 0.5.
        val brightness = when (state) {
            State.ENABLED -> emphasis * 0.20f
            State.DISABLED -> emphasis * 0.45f
            State.UNKNOWN -> emphasis * 0.625f
        }
        val neutralizerAlpha = when (state) {
            State.DISABLED, State.UNKNOWN -> emphasis
            // Hovering lowers the neutralizer on enabled items: emphasis 0.8 gives 0.02 when
            // hovered and 0.08 otherwise.
            State.ENABLED -> if (hovered) emphasis * 0.025f else emphasis * 0.10f
        }
        val surface = if (role == SurfaceRole.MOUNTED) {
            UiPalette.mountedItemSurface()
        } else {
            UiPalette.nativeItemSurface()
        }
        // Mounted surfaces never fall below the palette's mounted tint alpha, so a faint enabled
        // brightness is raised to that floor.
        val mountedBrightness = if (role == SurfaceRole.MOUNTED) {
            maxOf(brightness, UiPalette.mountedItemTintAlpha())
        } else {
            brightness
        }
        val border = when (state) {
            State.ENABLED -> UiPalette.nativeItemBorder(hovered)
            State.DISABLED -> UiPalette.nativeItemDisabledBorder()
            // Unknown items get no border color, which makes render stop before the border step.
            State.UNKNOWN -> null
        }
        val borderAlpha = when (state) {
            State.DISABLED, State.ENABLED -> emphasis
            State.UNKNOWN -> 0f
        }
        return Tokens(
            neutralizer = UiPalette.nativeItemNeutralizer(),
            neutralizerAlpha = neutralizerAlpha,
            surface = surface,
            surfaceAlpha = mountedBrightness,
            border = border,
            borderAlpha = borderAlpha,
        )
    }

    fun render(
        item: UIComponentAPI,
        viewport: UIComponentAPI,
        alpha: Float,
        hovered: Boolean = false,
        state: State = State.ENABLED,
        showBorder: Boolean = true,
        role: SurfaceRole = SurfaceRole.RESULT,
    ) {
        // Returns without drawing when the item and viewport do not intersect.
        val bounds = NativeGeometry.intersection(item, viewport) ?: return
        render(bounds, alpha, hovered, state, showBorder, role)
    }

    fun render(
        bounds: LayoutRect,
        alpha: Float,
        hovered: Boolean = false,
        state: State = State.ENABLED,
        showBorder: Boolean = true,
        role: SurfaceRole = SurfaceRole.RESULT,
    ) {
        // Zero or negative size, or native-item theming turned off, draws nothing.
        if (!UiPalette.themesNativeItems() || bounds.width <= 0f || bounds.height <= 0f) {
            return
        }

        val tokens = tokens(hovered, state, role)
        // Each channel is divided by 255 to map the 0–255 integer range into the 0–1 range that
        // glColor4f takes.
        GL11.glColor4f(
            tokens.neutralizer.red / 255f,
            tokens.neutralizer.green / 255f,
            tokens.neutralizer.blue / 255f,
            alpha * tokens.neutralizerAlpha,
        )
        GL11.glRectf(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height)

        // Drawn over the neutralizer on the same rectangle, so this order decides which layer ends
        // up on top.
        GL11.glColor4f(
            tokens.surface.red / 255f,
            tokens.surface.green / 255f,
            tokens.surface.blue / 255f,
            alpha * tokens.surfaceAlpha,
        )
        GL11.glRectf(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height)

        if (!showBorder) return
        val border = tokens.border ?: return
        GL11.glColor4f(
            border.red / 255f,
            border.green / 255f,
            border.blue / 255f,
            alpha * tokens.borderAlpha,
        )
        drawBorder(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height)
    }
}
