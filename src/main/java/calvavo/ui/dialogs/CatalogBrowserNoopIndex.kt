/*
 * Index callback that ignores its argument and does nothing.
 */
package calvavo.ui.dialogs

private object CatalogBrowserNoopIndex : (Int) -> Unit {
  override fun invoke(it: Int) = Unit
}
