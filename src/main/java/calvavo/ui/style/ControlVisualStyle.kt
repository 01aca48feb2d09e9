/*
 * Derives control colors from one base color and an interaction state. state collapses flags into
 * a State, and emphasis looks up a per-state ratio from ColorDefinitions. background, border and
 * text then use mix to blend the base toward black, white or dark gray by that ratio.
 */
package calvavo.ui.style

import java.awt.Color

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

object ControlVisualStyle {
    enum class State {
        DISABLED,
        IDLE,
        HOVERED,
        SELECTED,
        SELECTED_HOVERED,
    }

    /**
     * Disabled overrides every other flag, and selected outranks hovered, so selected plus hovered
     * yields SELECTED_HOVERED.
     */
    fun state(selected: Boolean, hovered: Boolean, enabled: Boolean = true): State = when {
        !enabled -> State.DISABLED
        selected && hovered -> State.SELECTED_HOVERED
        selected -> State.SELECTED
        hovered -> State.HOVERED
        else -> State.IDLE
    }

    /**
     * Interpolates each channel linearly, alpha included, with amount clamped to 0..1. For
     * example, 0.5 from 0 to 200 gives 100, and fractional results truncate toward zero.
     */
    fun mix(from: Color, to: Color, amount: Float): Color {
        val t = amount.coerceIn(0f, 1f)
        fun channel(a: Int, b: Int): Int = (a + ((b - a) * t)).toInt().coerceIn(0, 255)
        return Color(
            channel(from.red, to.red),
            channel(from.green, to.green),
            channel(from.blue, to.blue),
            channel(from.alpha, to.alpha),
        )
    }

    fun panelSurface(base: Color): Color = mix(Color.BLACK, base, ColorDefinitions.ratio("surface.panelTint"))

    fun emphasis(state: State): Float = ColorDefinitions.ratio(
        "recipe.control.${when (state) {
            State.DISABLED -> "disabled"
            State.IDLE -> "idle"
            State.HOVERED -> "hovered"
            State.SELECTED -> "selected"
            State.SELECTED_HOVERED -> "selectedHovered"
        }}"
    )

    fun background(base: Color, state: State): Color {
        val e = emphasis(state)
        return when (state) {
            State.DISABLED -> mix(Color.BLACK, base, e * 0.17f)
            State.IDLE -> mix(Color.BLACK, base, e * 0.28f)
            State.HOVERED -> mix(Color.BLACK, base, e * 0.50f)
            State.SELECTED -> {
                // The base is lifted toward white only when emphasis exceeds 0.60. With e=1.0 the
                // lift is 0.40*0.25=0.10, so the base moves 10% toward white before being scaled
                // to 76% from black.
                val topLift = ((e - 0.60f) * 0.25f).coerceAtLeast(0f)
                mix(Color.BLACK, mix(base, Color.WHITE, topLift), e * 0.76f)
            }
            State.SELECTED_HOVERED -> {
                val topLift = ((e - 0.62f) * 0.19f).coerceAtLeast(0f)
                mix(Color.BLACK, mix(base, Color.WHITE, topLift), e * 0.70f)
            }
        }
    }

    fun border(base: Color, state: State): Color = when (state) {
        // Products above 1 are clamped inside mix, so an idle emphasis of 0.7 times 1.52 still
        // returns the full base color.
        State.DISABLED -> mix(Color.BLACK, base, emphasis(state) * 1.10f)
        State.IDLE -> mix(Color.BLACK, base, emphasis(state) * 1.52f)
        State.HOVERED -> mix(Color.BLACK, base, emphasis(state) + 0.25f)
        State.SELECTED -> base
        State.SELECTED_HOVERED -> mix(base, Color.WHITE, ColorDefinitions.ratio("control.borderHoverWhite"))
    }

    fun text(base: Color, state: State): Color = if (state == State.DISABLED) {
        mix(Color.DARK_GRAY, base, emphasis(state))
    } else {
        mix(base, Color.WHITE, emphasis(state))
    }
}
