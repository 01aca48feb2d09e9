/*
 * Applies a computed fighter wing order to the frame's native list through NativePicker.reorder
 * with the given item width.
 */
package calvavo.features.picker

import com.fs.starfarer.api.loading.FighterWingSpecAPI

private class InstallWingsReorder(
    private val frame: NativePicker.Frame,
    private val entries: List<NativePicker.Entry<FighterWingSpecAPI>>,
    private val ordered: List<FighterWingSpecAPI>,
    private val itemWidth: Float
) : () -> Unit {
    override fun invoke() {
        NativePicker.reorder(frame.list, entries, ordered, itemWidth)
    }
}
