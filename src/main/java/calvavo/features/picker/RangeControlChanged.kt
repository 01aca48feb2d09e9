/*
 * Callback that reports a range control change by calling changed on the row.
 */
package calvavo.features.picker

import calvavo.ui.controls.FilterRow

internal class RangeControlChanged(private val s: FilterRow) : () -> Unit {
    override fun invoke() {
        s.changed()
    }
}
