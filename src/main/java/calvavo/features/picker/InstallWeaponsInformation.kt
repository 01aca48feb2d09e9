/*
 * Gathers weapon information snapshots, keyed by string, by having WeaponDecorations contribute to
 * the arrangement's page using the frame, state and arrangement columns.
 */
package calvavo.features.picker

import calvavo.features.details.WeaponInformationSnapshot

internal class InstallWeaponsInformation(
    private val arrangement: PickerPageArrangement,
    private val frame: NativePicker.Frame,
    private val state: WeaponState
) : () -> Map<String, WeaponInformationSnapshot> {
    override fun invoke(): Map<String, WeaponInformationSnapshot> =
        WeaponDecorations.contribute(
            arrangement.page,
            frame,
            state,
            arrangement.columns
        )
}
