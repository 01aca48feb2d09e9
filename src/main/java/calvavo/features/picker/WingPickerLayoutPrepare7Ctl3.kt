/*
 * Marks the captured row as changed each time it is called.
 */
package calvavo.features.picker

import calvavo.ui.controls.FilterRow

internal class WingPickerLayoutPrepare7Ctl3(
        private val s: FilterRow
) : () -> Unit {
    override fun invoke() {
        s.changed()
    }

}
