/*
 * Describes the visible area of a dialog's parent panel, clipped to the game window, and positions
 * dialogs within that area. resolve builds the context from a dialog's parent. place then fits the
 * dialog horizontally by the chosen placement and centers it vertically. The fit helpers clamp a
 * preferred start so that the component stays inside the span, shrinking the margin when space
 * runs short.
 */
package calvavo.game.ui

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import kotlin.math.abs
import calvavo.geometry.RectGeometry
import calvavo.ui.layout.GameWindowLayout
import calvavo.ui.layout.LayoutStyleSpec
import calvavo.ui.layout.PickerMeasureContext
import calvavo.ui.layout.PickerRootLayout

internal data class DialogViewportContext(
    val host: UIPanelAPI,
    val left: Float,
    val bottom: Float,
    val width: Float,
    val height: Float,
) {
    val right: Float get() = left + width
    val top: Float get() = bottom + height

    fun comparisonDialogWidth(tooltipWidth: Float, margin: Float): Float {
        // Widths and margins must be finite and non-negative, otherwise require throws.
        require(tooltipWidth.isFinite() && tooltipWidth >= 0f && margin.isFinite() && margin >= 0f)
        if (tooltipWidth == 0f) return width // No tooltip: the dialog may use the full width.
        // The first dialog starts at least one margin in from the viewport and no earlier than
        // twice the tooltip width. For example, with left 0, width 1000, tooltip 200 and margin
        // 10, firstLeft is 400 and the result is 1000 - 400 - 10 = 590. If the result would be
        // negative, it is clamped to 0.
        val firstLeft = maxOf(left + margin, tooltipWidth * 2f)
        return (right - firstLeft - margin).coerceAtLeast(0f)
    }

    fun measure(railSize: LayoutStyleSpec? = null): PickerMeasureContext =
        PickerRootLayout.measure(width, height, railSize)

    fun place(
        dialog: UIComponentAPI,
        horizontal: DialogHorizontalPlacement,
        margin: Float,
    ): Boolean {
        val targetLeft = when (horizontal) {
            DialogHorizontalPlacement.LEFT -> fitLeading(dialog.width, left, right, margin)
            DialogHorizontalPlacement.CENTER -> fitCentered(dialog.width, left, right, margin)
            DialogHorizontalPlacement.RIGHT -> fitTrailing(dialog.width, left, right, margin)
        }
        // Vertical placement is always centered, whatever the horizontal choice.
        val targetBottom = fitCentered(dialog.height, bottom, top, margin)
        // Differences under 0.1 on both axes count as already placed, so repeated calls leave the
        // dialog alone and report false.
        if (abs(targetLeft - dialog.left) < 0.1f && abs(targetBottom - dialog.bottom) < 0.1f) return false

        // Passes the dialog's center, relative to the host's bottom-left corner, together with an
        // alignment of -0.5 on both axes, invoked by name.
        GameAccess.invoke(
            dialog.position.inBL(
                targetLeft + dialog.width / 2f - host.left,
                targetBottom + dialog.height / 2f - host.bottom
            ),
            "setAlignThis", -0.5f, -0.5f
        )
        // recompute is invoked only after the new anchor and alignment have been set.
        GameAccess.invoke(dialog.position, "recompute")
        return true
    }

    companion object {
        fun resolve(dialog: UIComponentAPI): DialogViewportContext? {
            // A failing or missing parent lookup yields no context.
            val host = runCatching { dialog.parent }.getOrNull() ?: return null
            val window = GameWindowLayout.resolve(Global.getSettings())
            val intersection = RectGeometry.intersection(
                host.left, host.bottom, host.width, host.height,
                0f, 0f, window.width, window.height
            ) ?: return null
            // Intersections thinner than one unit in either dimension are treated as no usable
            // viewport.
            if (intersection.width < 1f || intersection.height < 1f) return null
            return DialogViewportContext(host, intersection.x, intersection.y, intersection.width, intersection.height)
        }

        fun capture(dialog: UIComponentAPI): DialogViewportContext? = resolve(dialog)

        fun fitLeading(size: Float, start: Float, end: Float, margin: Float): Float =
            fit(size, start, end, margin, start + margin)

        fun fitCentered(size: Float, start: Float, end: Float, margin: Float): Float =
            fit(size, start, end, margin, start + ((end - start) - size) / 2f)

        fun fitTrailing(size: Float, start: Float, end: Float, margin: Float): Float =
            fit(size, start, end, margin, end - margin - size)

        /**
         * The margin is capped at half the spare space, and the preferred start is clamped between
         * the margins. For example, size 100 in span 0..150 with margin 40 gives a spare of 50 and
         * a margin of 25, so both bounds are 25 and the result is 25. Size 200 in the same span
         * gives a spare of 0, a minimum of 0 and a maximum of -50 raised to 0, so the result is
         * pinned to start.
         */
        private fun fit(size: Float, start: Float, end: Float, margin: Float, preferred: Float): Float {
            val availableMargin = ((end - start) - size).coerceAtLeast(0f)
            val safeMargin = margin.coerceIn(0f, availableMargin / 2f)
            val minimum = start + safeMargin
            val maximum = (end - safeMargin - size).coerceAtLeast(minimum)
            return preferred.coerceIn(minimum, maximum)
        }
    }
}
