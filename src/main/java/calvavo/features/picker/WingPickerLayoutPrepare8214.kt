/*
 * Predicate that reports whether the captured filter row's tree content is active.
 */
package calvavo.features.picker

import calvavo.ui.controls.FilterRow

internal class WingPickerLayoutPrepare8214(private val filterRow: FilterRow) : () -> Boolean {
    override fun invoke(): Boolean {
return filterRow.treeContentActive()
 }
}
