/*
 * Chooses the weapons to derive mod sources from, then has PickerIntegration remember those
 * sources against the picker state.
 */
package calvavo.features.picker

import com.fs.starfarer.api.loading.WeaponSpecAPI
import calvavo.sources.ModSource

private class InstallWeaponsSources(
    private val presentation: PickerIntegration.SearchSnapshot?,
    private val entries: List<NativePicker.Entry<WeaponSpecAPI>>,
    private val state: WeaponState
) : () -> List<ModSource> {
    override fun invoke(): List<ModSource> {
        // A search snapshot's weapons win; without one, native entry specs are used and entries
        // without a spec skipped.
        val weapons = presentation?.weapons ?: entries.mapNotNull { it.spec }
        return PickerIntegration.rememberSources(weapons, state)
    }
}
