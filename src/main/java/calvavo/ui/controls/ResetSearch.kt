/*
 * Clears the search text and query, then refreshes; the scroll is saved first so the mounted view
 * keeps its position.
 */
package calvavo.ui.controls

internal class ResetSearch(private val owner: ModSourceTree) : () -> Unit {
    override fun invoke() {
        owner.saveMountedScroll()
        owner.state.sourceBrowse.editor.currentSearch = ""
        owner.state.sourceBrowse.query = ""
        owner.refreshPresentation()
    }
}
