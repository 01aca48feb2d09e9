/*
 * Closes the held SourceTreeSlot when invoked, serving as a retained-resource release action.
 */
package calvavo.features.picker

import calvavo.ui.controls.SourceTreeSlot

internal class WingPickerLayoutPrepare81(private val slot: SourceTreeSlot) : () -> Unit {
    override fun invoke() {
slot.close()
}
}
