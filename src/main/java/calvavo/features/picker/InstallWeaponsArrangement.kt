/*
 * Builds the weapon picker page arrangement by handing frame, state, remembered sources,
 * explanation text, available weapon kinds and their enabled flags to WeaponPickerLayout.prepare.
 */
package calvavo.features.picker

import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import calvavo.sources.ModSource

internal class InstallWeaponsArrangement(
    private val frame: NativePicker.Frame,
    private val state: WeaponState,
    private val sources: List<ModSource>,
    private val ordered: List<WeaponSpecAPI>,
    private val entries: List<NativePicker.Entry<WeaponSpecAPI>>,
    private val explanation: String,
    private val availableKinds: Set<WeaponAPI.WeaponType>,
    private val availabilityEnabled: BooleanArray
) : () -> PickerPageArrangement {
    /**
     * Two counts are derived here: ordered rows, and native entries with no spec, so 10 entries of
     * which 2 lack a spec pass 2.
     */
    override fun invoke(): PickerPageArrangement =
        WeaponPickerLayout.prepare(
            frame,
            state,
            sources,
            ordered.size,
            entries.count { it.spec == null },
            explanation,
            availableKinds,
            availabilityEnabled
        )
}
