/*
 * Measures how wide a string would render in the given label.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.LabelAPI

internal class LabelWidthFunction(
    private val label: LabelAPI
) : (String) -> Float {
    override fun invoke(text: String): Float = label.computeTextWidth(text)
}
