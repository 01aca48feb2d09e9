/*
 * Records the mod sources for the wings on offer, preferring the search snapshot's wing list and
 * falling back to the raw entries' specs.
 */
package calvavo.features.picker

import com.fs.starfarer.api.loading.FighterWingSpecAPI
import calvavo.search.PickerState
import calvavo.sources.ModSource

internal class WingSourcesProvider(
    private val presentation: PickerIntegration.SearchSnapshot?,
    private val entries: List<NativePicker.Entry<FighterWingSpecAPI>>
) : () -> List<ModSource> {
    override fun invoke(): List<ModSource> = PickerIntegration.rememberSources(
        presentation?.wings ?: entries.mapNotNull { it.spec },
        PickerIntegration.wingState as PickerState
    )
}
