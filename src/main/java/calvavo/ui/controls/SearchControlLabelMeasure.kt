/*
 * Measures a string's width with the given label's own text-width computation.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.LabelAPI

internal class SearchControlLabelMeasure(private val label: LabelAPI) : (String) -> Float {
    override fun invoke(text: String): Float = label.computeTextWidth(text)
}
