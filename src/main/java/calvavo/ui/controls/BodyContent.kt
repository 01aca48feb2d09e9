/*
 * Supplies the body of the source list. Each prepare passes the captured sources, row count and
 * measured plan, together with the tree, to ModSourceTree.bodyContent and returns that lease. Each
 * instance holds one snapshot of these values.
 */
package calvavo.ui.controls

import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.sources.ModSource
import calvavo.ui.layout.SourceBrowserLayout

internal class BodyContent(
    private val sources: List<ModSource>,
    private val rows: Int,
    private val next: SourceBrowserLayout.Plan,
    private val tree: ModSourceTree
) : UiExternalContent {
    override fun prepare(context: UiContentPreparation): UiContentLease {
        return ModSourceTree.bodyContentLease(tree, context, sources, rows, next)
    }
}
