/*
 * Yields a label-based width measure; a null label throws NullPointerException when invoked, not
 * when constructed.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.LabelAPI

internal class SearchControlFittedMeasureFactory(private val label: LabelAPI?) : () -> (String) -> Float {
    override fun invoke(): (String) -> Float = SearchControlLabelMeasure(label!!)
}
