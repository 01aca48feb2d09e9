/*
 * Clears the browse editor's search text to empty, then fires searchChanged so the change is
 * reported after the text is already cleared.
 */
package calvavo.features.production

private class SearchReset(private val browse: ProductionOrderSourceView.BrowseState, private val searchChanged: () -> Unit) : () -> Unit {
    override fun invoke() {
        browse.editor.currentSearch = ""
        searchChanged()
    }
}
