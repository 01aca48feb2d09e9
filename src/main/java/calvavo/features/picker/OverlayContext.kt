/*
 * Pairs the overlay's custom panel with mouse coordinates for each render, command and advance
 * call.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.CustomPanelAPI

data class OverlayContext(
    val panel: CustomPanelAPI,
    val mouseX: Float,
    val mouseY: Float,
)
