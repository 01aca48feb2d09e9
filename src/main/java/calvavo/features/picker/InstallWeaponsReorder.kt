/*
 * Applies a computed weapon order to the frame's native list via NativePicker.reorder, passing its
 * current entries, target order and native item width.
 */
package calvavo.features.picker

import com.fs.starfarer.api.loading.WeaponSpecAPI

private class InstallWeaponsReorder(
    private val frame: NativePicker.Frame,
    private val entries: List<NativePicker.Entry<WeaponSpecAPI>>,
    private val ordered: List<WeaponSpecAPI>,
    private val nativeItemWidth: Float
) : () -> Unit {
    override fun invoke() {
        NativePicker.reorder(
            frame.list,
            entries,
            ordered,
            nativeItemWidth
        )
    }
}
