/*
 * Deferred action that attaches an upgrade badge to the item of every information row, inside the
 * frame's dialog.
 */
package calvavo.features.picker

import com.fs.starfarer.api.loading.WeaponSpecAPI

private class BadgeAttachAction(
    private val informationRows: List<WeaponDecorations.WeaponRow>,
    private val plugin: PickerOverlay,
    private val frame: NativePicker.Frame,
    private val reference: WeaponSpecAPI?,
    private val scale: Float,
) : () -> Unit {

    /**
     * Each badge gets its row's own upgrade and extra mechanisms, but all badges share the
     * reference weapon name, which is an empty string when no reference weapon is set.
     */
    override fun invoke() {
        informationRows.forEach { row ->
            WeaponUpgradeBadge.attach(
                plugin,
                row.item,
                frame.dialog,
                row.upgrade,
                reference?.weaponName.orEmpty(),
                scale,
                row.extraMechanisms
            )
        }
    }
}
