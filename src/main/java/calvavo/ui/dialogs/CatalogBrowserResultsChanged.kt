/*
 * No-argument callback that calls the browser's resultsChanged each time it runs.
 */
package calvavo.ui.dialogs

private class CatalogBrowserResultsChanged(
  private val receiver: CatalogBrowser,
) : () -> Unit {
  override fun invoke() = receiver.resultsChanged()
}
