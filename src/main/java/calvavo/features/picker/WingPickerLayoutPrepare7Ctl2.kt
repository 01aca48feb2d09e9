/*
 * Returns the captured row's treeContentActive result, re-evaluated on every call.
 */
package calvavo.features.picker

import calvavo.ui.controls.FilterRow

internal class WingPickerLayoutPrepare7Ctl2(
        private val receiver: FilterRow
) : () -> Boolean {
    override fun invoke(): Boolean {
        return receiver.treeContentActive()
    }

}
