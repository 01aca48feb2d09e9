/*
 * Builds a retained NativePicker.Frame on demand from the held dialog, list and filters and the
 * retained rows' geometry. The frame also gets a RetainedFallbackCallback made from the same
 * dialog, retained rows and actual list. Any string it reports then reaches the retained-wings
 * fallback refresh with the current actual row count.
 */
package calvavo.features.picker

import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI

private class RetainedFrameProvider(
    private val dialog: UIPanelAPI,
    private val list: UIComponentAPI,
    private val filters: UIComponentAPI,
    private val retained: RetainedPickerRows<FighterWingSpecAPI>,
    private val actual: List<Any>,
) : () -> NativePicker.Frame {

    override fun invoke(): NativePicker.Frame {
        return NativePicker.retainedFrame(
            dialog,
            list,
            filters,
            retained.geometry,
            RetainedFallbackCallback(
                dialog,
                retained,
                actual,
            ),
        )
    }
}
