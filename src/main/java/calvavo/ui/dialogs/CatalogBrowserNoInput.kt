/*
 * Index predicate that returns false for every index, whatever the input.
 */
package calvavo.ui.dialogs

private object CatalogBrowserNoInput : (Int) -> Boolean {
  override fun invoke(it: Int): Boolean = false
}
