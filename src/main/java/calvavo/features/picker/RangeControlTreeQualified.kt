/*
 * Adapts the filter row's treeQualified check into a no-argument Boolean callback.
 */
package calvavo.features.picker

import calvavo.ui.controls.FilterRow

internal class RangeControlTreeQualified(private val receiver: FilterRow) :
    () -> Boolean {
    override fun invoke(): Boolean = receiver.treeQualified()
}
