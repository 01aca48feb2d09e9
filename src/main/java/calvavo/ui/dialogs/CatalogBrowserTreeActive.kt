/*
 * Exposes whether the filter row's tree content is active as a no-argument boolean callback.
 */
package calvavo.ui.dialogs

import calvavo.ui.controls.FilterRow

private class CatalogBrowserTreeActive(
  private val receiver: FilterRow,
) : () -> Boolean {
  override fun invoke(): Boolean = receiver.treeContentActive()
}
