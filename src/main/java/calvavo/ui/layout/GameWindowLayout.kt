/*
 * Works out the game window's size in logical units from SettingsAPI, and clamps a parent's size
 * to that window. The SettingsAPI overload reads the pixel size and scale, and any getter that
 * throws counts as 0. The raw overload then picks a value for each axis. workspace takes the
 * smaller of window and parent on each axis and never returns less than 1.
 */
package calvavo.ui.layout

import com.fs.starfarer.api.SettingsAPI
import kotlin.math.min

internal object GameWindowLayout {
    /**
     * runCatching turns a failing pixel or scale getter into 0, which axis rejects, so the logical
     * size is used instead.
     */
    fun resolve(settings: SettingsAPI): GameWindowBounds =
        resolve(
            settings.screenWidth,
            settings.screenHeight,
            runCatching { settings.screenWidthPixels }.getOrNull()?.toFloat() ?: 0f,
            runCatching { settings.screenHeightPixels }.getOrNull()?.toFloat() ?: 0f,
            runCatching { settings.screenScaleMult }.getOrNull()?.toFloat() ?: 0f
        )

    fun resolve(
        logicalWidth: Float, logicalHeight: Float,
        pixelWidth: Float, pixelHeight: Float, scale: Float
    ) = GameWindowBounds(
        axis(scale, logicalWidth, pixelWidth), axis(scale, logicalHeight, pixelHeight)
    )

    fun workspace(
        window: GameWindowBounds,
        parentWidth: Float,
        parentHeight: Float
    ) = RefitWorkspaceSize(
        workspaceAxis(window.width, parentWidth),
        workspaceAxis(window.height, parentHeight)
    )

    // Prefers the pixel size divided by the scale, then the logical size, then 1.
    private fun axis(scale: Float, logical: Float, pixels: Float): Float {
        // For example, 2560 pixels at scale 2 gives 1280. A scale of 0 or NaN gives NaN here,
        // which sends the choice to the logical size.
        val fromPixels =
            if (
                scale.isFinite() && scale > 0f &&
                pixels.isFinite() && pixels > 0f
            ) pixels / scale
            else Float.NaN
        return when {
            fromPixels.isFinite() && fromPixels >= 1f -> fromPixels
            logical.isFinite() && logical >= 1f -> logical
            else -> 1f
        }
    }

    /**
     * A window of 1280 and a parent of 1400 give 1280. A NaN parent makes min NaN, so the result
     * falls back to 1.
     */
    private fun workspaceAxis(windowSize: Float, parentSize: Float): Float =
        min(windowSize, parentSize).takeIf { it.isFinite() && it >= 1f } ?: 1f
}
