/*
 * Classifies a stat change as neutral, positive or negative and maps that tone to a text color.
 * The percent ratio or the absolute delta is chosen by display mode, and a missing, NaN or
 * infinite change counts as neutral.
 */
package calvavo.ui.style

import com.fs.starfarer.api.util.Misc
import calvavo.features.details.BenefitDirection
import calvavo.features.details.ChangeDisplay
import java.awt.Color
import kotlin.math.abs

object DetailChangeStyle {
    fun tone(
        display: ChangeDisplay,
        ratio: Float?,
        absolute: Float?,
        benefit: BenefitDirection,
    ): Tone {
        val change = (if (display == ChangeDisplay.PERCENT) ratio else absolute)
            ?.takeIf { abs(it) <= Float.MAX_VALUE } ?: return Tone.NEUTRAL
        // Changes under 0.0005 in magnitude count as no change, so a ratio of 0.0004 stays
        // neutral.
        if (abs(change) < 0.0005f || benefit == BenefitDirection.NEUTRAL) {
            return Tone.NEUTRAL
        }
        val positive = change > 0f
        // A change of -2 gives NEGATIVE when higher is better and POSITIVE for any other
        // non-neutral direction.
        return if (positive == (benefit == BenefitDirection.HIGHER)) Tone.POSITIVE else Tone.NEGATIVE
    }

    fun color(display: ChangeDisplay, ratio: Float?, absolute: Float?, benefit: BenefitDirection): Color {
        return when (tone(display, ratio, absolute, benefit)) {
            Tone.NEUTRAL -> UiPalette.detailValue()
            // Fall back to plain colors when the game's highlight colors are unavailable.
            Tone.POSITIVE -> runCatching { Misc.getPositiveHighlightColor() }.getOrNull() ?: Color.GREEN
            Tone.NEGATIVE -> runCatching { Misc.getNegativeHighlightColor() }.getOrNull() ?: Color.RED
        }
    }

    enum class Tone { NEUTRAL, POSITIVE, NEGATIVE }
}
