/*
 * Supplies the source browser's fixed chrome. Each prepare passes the stored layout plan and tree
 * to ModSourceTree.staticContent and returns the lease it gets back.
 */
package calvavo.ui.controls

import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.ui.layout.SourceBrowserLayout

internal class StaticContent(
    private val layout: SourceBrowserLayout.Plan,
    private val tree: ModSourceTree
) : UiExternalContent {
    override fun prepare(context: UiContentPreparation): UiContentLease {
        return ModSourceTree.staticContentLease(layout, tree, context)
    }
}
