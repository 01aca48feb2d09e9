/*
 * Callback that selects one fixed catalog entry in the browser.
 */
package calvavo.ui.dialogs

import calvavo.api.dialogs.CatalogEntry

internal class CatalogSelect5(private val browser: CatalogBrowser, private val entry: CatalogEntry): () -> Unit {
    override fun invoke() = browser.select(entry)
}
