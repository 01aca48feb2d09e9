/*
 * Wraps the filter row's treeContentActive check as a no-argument Boolean callback.
 */
package calvavo.features.picker

import calvavo.ui.controls.FilterRow

internal class TreeContentActiveQuery(private val receiver: FilterRow) : () -> Boolean {
    override fun invoke(): Boolean = receiver.treeContentActive()
}
