/*
 * Each call builds a new LabelWidthMeasure over the same label; nothing is cached between calls.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.LabelAPI

// Supplies a text width measure backed by the given label.
internal class FittedWidthProvider(private val label: LabelAPI) : () -> (String) -> Float {
    override fun invoke(): (String) -> Float = LabelWidthMeasure(label)
}
