/*
 * Index predicate that reports every index, negative ones included, as not selected.
 */
package calvavo.ui.controls

private data object NeverSelectedIndex : (Int) -> Boolean {
    override fun invoke(index: Int): Boolean = false
}
