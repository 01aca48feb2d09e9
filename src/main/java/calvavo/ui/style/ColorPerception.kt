/*
 * Converts sRGB colors into the Oklab perceptual space and measures how far apart two colors look
 * there. Each channel is linearized, mixed into three cone-like responses, cube-rooted, then
 * recombined into lightness and two opponent axes.
 */
package calvavo.ui.style

import java.awt.Color

import kotlin.math.cbrt
import kotlin.math.pow
import kotlin.math.sqrt

object ColorPerception {
    data class Oklab(val lightness: Double, val a: Double, val b: Double)

    /**
     * Alpha is ignored; only red, green and blue feed the result.
     */
    fun oklab(color: Color): Oklab {
        val red = linear(color.red)
        val green = linear(color.green)
        val blue = linear(color.blue)
        val l = cbrt(0.4122214708 * red + 0.5363325363 * green + 0.0514459929 * blue)
        val m = cbrt(0.2119034982 * red + 0.6806995451 * green + 0.1073969566 * blue)
        val s = cbrt(0.0883024619 * red + 0.2817188376 * green + 0.6299787005 * blue)
        return Oklab(
            lightness = 0.2104542553 * l + 0.7936177850 * m - 0.0040720468 * s,
            a = 1.9779984951 * l - 2.4285922050 * m + 0.4505937099 * s,
            b = 0.0259040371 * l + 0.7827717662 * m - 0.8086757660 * s,
        )
    }

    /**
     * Euclidean distance in Oklab scaled by 100, so identical colors give 0 and black against
     * white gives about 100.
     */
    fun delta(first: Color, second: Color): Double {
        val a = oklab(first)
        val b = oklab(second)
        val dl = a.lightness - b.lightness
        val da = a.a - b.a
        val db = a.b - b.b
        return sqrt(dl * dl + da * da + db * db) * 100.0
    }

    private fun linear(channel: Int): Double {
        val value = channel / 255.0
        // Standard sRGB decoding: small values stay linear, larger ones follow the 2.4 power
        // curve.
        return if (value <= 0.04045) value / 12.92 else ((value + 0.055) / 1.055).pow(2.4)
    }
}
