/*
 * Predicate that reports whether the captured filter row's tree is qualified.
 */
package calvavo.features.picker

import calvavo.ui.controls.FilterRow

internal class WingPickerLayoutPrepare8213(private val filterRow: FilterRow) : () -> Boolean {
    override fun invoke(): Boolean {
return filterRow.treeQualified()
 }
}
