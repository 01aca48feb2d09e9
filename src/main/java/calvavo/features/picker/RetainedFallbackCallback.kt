/*
 * Adapts a string callback to PickerIntegration.refreshRetainedWingsImplFallback, forwarding the
 * received string with the held dialog and retained rows.
 */
package calvavo.features.picker

import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.ui.UIPanelAPI

internal class RetainedFallbackCallback(
    private val dialog: UIPanelAPI,
    private val retained: RetainedPickerRows<FighterWingSpecAPI>,
    private val actual: List<Any>,
) : (String) -> Unit {

    /**
     * Only the count of actual is passed on, taken when invoked, not the list itself.
     */
    override fun invoke(value: String) {
        PickerIntegration.refreshRetainedWingsImplFallback(
            dialog,
            retained,
            value,
            actual.size,
        )
    }
}
