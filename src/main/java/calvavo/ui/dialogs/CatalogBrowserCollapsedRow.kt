/*
 * A row counts as collapsed only when the expansion map holds false for it; ids missing from the
 * map count as not collapsed.
 */
package calvavo.ui.dialogs

private class CatalogBrowserCollapsedRow(
  private val owner: CatalogBrowser,
) : (String) -> Boolean {
  override fun invoke(it: String): Boolean =
    owner.expansion[it] == false
}
