/*
 * Applies the editor's current search text as the browse query and refreshes, but only while the
 * picker is mounted under the owner's panel; the scroll is saved before the query changes.
 */
package calvavo.ui.controls

import calvavo.game.ui.NativePanelTree

internal class PanelRefresh(private val owner: ModSourceTree) : () -> Unit {
    override fun invoke() {
        if (NativePanelTree.isMountedUnder(owner.picker, owner.panel)) {
            owner.saveMountedScroll()
            owner.state.sourceBrowse.query = owner.state.sourceBrowse.editor.currentSearch
            owner.refreshPresentation()
        }
    }
}
