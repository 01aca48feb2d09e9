/*
 * Keeps a browser's source view, scroll offsets and search query.
 */
package calvavo.search

import calvavo.sources.HullModSourceView

open class SourceBrowseState(initialView: HullModSourceView = HullModSourceView.MOD) {
    var view = initialView
    internal val scroll = SourceScrollPositions()
    val editor by lazy { SearchInputState() }
    var query = ""

    fun clearQuery() {
        query = ""
        // Touching editor here creates the lazy editor if nothing has used it yet.
        editor.reset()
    }
}
