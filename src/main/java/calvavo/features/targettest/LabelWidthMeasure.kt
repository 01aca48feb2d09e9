/*
 * Exposes a label's text-width measurement as a String-to-Float function, measured with that
 * label.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.LabelAPI

// Measures text width with the given label.
internal class LabelWidthMeasure(private val label: LabelAPI) : (String) -> Float {
    override fun invoke(text: String): Float = label.computeTextWidth(text)
}
