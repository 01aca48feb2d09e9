/*
 * Delegates each call to the filter row's treeQualified check, so it gives the current answer.
 */
package calvavo.ui.controls

internal class TreeQualifiedCheck(private val filterRow: FilterRow) : () -> Boolean {
    override fun invoke(): Boolean = filterRow.treeQualified()
}
