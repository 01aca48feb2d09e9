/*
 * Measures all ten digits in the button font on every call instead of caching the result.
 */
package calvavo.features.hullmod

import calvavo.ui.style.Typography

// Widest rendered width among the digits 0-9 in the button font.
internal val WidestGroupDigit = object : () -> Float {
    override fun invoke(): Float = Typography.measureAll((0..9).map { it.toString() }, "button").max()
}
