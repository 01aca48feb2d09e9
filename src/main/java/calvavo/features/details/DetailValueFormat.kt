/*
 * Turns detail-row floats into display strings, with a dash for unusable input and integer text
 * for values within 0.005 of their truncation.
 */
package calvavo.features.details

import java.util.Locale
import kotlin.math.abs

/**
 * Formats the numbers shown beside each detail row: the value itself ([number])
 * and its change ([change]).
 *
 * [change] takes the change both as a ratio and as an absolute value and picks
 * one by the given [ChangeDisplay]: the ratio as a percentage for
 * [ChangeDisplay.PERCENT], the absolute value otherwise. Dash on missing or
 * non-finite input, a forced `+` on growth, whole numbers without decimals.
 */
object DetailValueFormat {

    /**
     * Negative values also yield the dash, so only finite non-negative numbers get printed.
     */
    fun number(value: Float?): String = if (value != null && value.isFinite() && value >= 0f) {
        if (abs(value - value.toInt()) < 0.005f) value.toInt().toString()
        else String.format(Locale.ROOT, "%.2f", value)
    } else "—"

    fun change(display: ChangeDisplay, ratio: Float?, absolute: Float?): String {
        // The percent case scales the ratio, so 0.125 becomes 12.5 and finally "+12.50%".
        val number: Float = (if (display == ChangeDisplay.PERCENT) ratio?.times(100f) else absolute)
            ?.takeIf { it.isFinite() } ?: return "—"

        // Truncation runs toward zero, so -1.002 prints as "-1".
        val magnitude = if (abs(number - number.toInt()) < 0.005f) {
            number.toInt().toString()
        } else {
            String.format(Locale.ROOT, "%.2f", number)
        }
        // Zero stays unsigned as "0", and negatives already carry their minus sign.
        val signed = "${if (number > 0f) "+" else ""}$magnitude"
        return if (display == ChangeDisplay.PERCENT) "$signed%" else signed
    }
}
