/*
 * Supplies a width measurer bound to one label, with a new instance on each call.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.LabelAPI

internal class LabelWidthProvider(
    private val label: LabelAPI
) : () -> (String) -> Float {
    override fun invoke(): (String) -> Float = LabelWidthFunction(label)
}
