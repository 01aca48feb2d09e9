/*
 * Wraps the filter row's treeQualified check as a no-argument Boolean callback.
 */
package calvavo.features.picker

import calvavo.ui.controls.FilterRow

internal class TreeQualifiedQuery(private val receiver: FilterRow) : () -> Boolean {
    override fun invoke(): Boolean = receiver.treeQualified()
}
