/*
 * Adapts the browser's clearPreparing call into a no-argument callback.
 */
package calvavo.ui.dialogs

internal class CatalogBrowserClearPreparing(private val browser: CatalogBrowser) : () -> Unit {
    override fun invoke() = browser.clearPreparing()
}
