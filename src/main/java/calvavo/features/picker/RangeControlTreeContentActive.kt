/*
 * Adapts the filter row's treeContentActive check into a no-argument Boolean callback.
 */
package calvavo.features.picker

import calvavo.ui.controls.FilterRow

internal class RangeControlTreeContentActive(private val receiver: FilterRow) :
    () -> Boolean {
    override fun invoke(): Boolean = receiver.treeContentActive()
}
