/*
 * Builds the wing picker's page arrangement on demand from the captured frame, sources and
 * explanation, reading the shared wing state at call time.
 */
package calvavo.features.picker

import com.fs.starfarer.api.loading.FighterWingSpecAPI
import calvavo.sources.ModSource

internal class WingArrangementProvider(
    private val frame: NativePicker.Frame,
    private val sources: List<ModSource>,
    private val ordered: List<FighterWingSpecAPI>,
    private val explanation: String
) : () -> PickerPageArrangement {
    /**
     * Only the ordered list's size reaches the layout, so the wings' order does not affect this
     * call.
     */
    override fun invoke(): PickerPageArrangement = WingPickerLayout.prepare(
        frame,
        PickerIntegration.wingState,
        sources,
        ordered.size,
        explanation
    )
}
