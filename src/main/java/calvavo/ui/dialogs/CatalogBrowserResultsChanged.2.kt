/*
 * Adapts the browser's resultsChanged call into a no-argument callback.
 */
package calvavo.ui.dialogs

internal class CatalogBrowserResultsChanged(private val browser: CatalogBrowser) : () -> Unit {
    override fun invoke() = browser.resultsChanged()
}
