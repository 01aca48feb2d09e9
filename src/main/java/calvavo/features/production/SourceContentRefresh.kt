/*
 * Replaces the mounted production-order source content with content freshly built from a tag
 * snapshot, then updates the shared mounted state. The new content is stored in the shared
 * replacement reference before mounting, so the caller can reach it even if a later step throws.
 * It is then mounted into the tree and summary hosts, and sibling components are raised above the
 * page. Only once the layer order is confirmed does it commit the content, close the old content's
 * cleanup, store the snapshot and row signature, resync selection groups and log a success
 * diagnostic.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import kotlin.jvm.internal.Ref
import calvavo.diagnostics.RFDebugLog
import calvavo.diagnostics.ui.UiPerformance
import calvavo.game.ui.getChildrenCopy

private class SourceContentRefresh(
    private val current: ProductionOrderUI.Mounted,
    private val snapshot: ProductionOrderSourceTags.Snapshot,
    private val browser: UIPanelAPI,
    private val hosts: ProductionOrderSourceView.ContentHosts,
    private val higher: List<UIComponentAPI>,
    private val old: ProductionOrderSourceView.Content,
    private val table: UIPanelAPI,
    private val reason: String,
    private val refreshItems: Boolean,
    private val itemsAlreadyFiltered: Boolean,
    private val replacement: Ref.ObjectRef<ProductionOrderSourceView.Content?>,
    private val browse: ProductionOrderSourceView.BrowseState,
    private val siblings: List<UIComponentAPI>,
) : () -> Unit {
    override fun invoke() {
        val next = current.buildSource(snapshot)
            .also { replacement.element = it }
            .let { next ->
                UiPerformance.measure(
                    browser,
                    "production",
                    UiPerformance.Operation.ORDER_SOURCE_MOUNT,
                    { next.selectionFields() },
                ) {
                    ProductionOrderSourceView.replace(hosts, old, next, browse)
                }
                UiPerformance.measure(
                    browser,
                    "production",
                    UiPerformance.Operation.ORDER_SOURCE_LAYER,
                    { next.selectionFields() },
                ) {
                    // Siblings are raised one at a time in list order, so the last one in the list
                    // ends up topmost.
                    siblings.forEach { current.panel.bringComponentToTop(it) }
                }
                val children = getChildrenCopy(current.panel)
                // A result of -1 means the page root is no longer a child of the panel, which
                // fails the check below.
                val contentTop = children.indexOfFirst { it === current.page.root }
                // The new content must sit in both hosts, and every higher sibling must stay above the page.
                val resolved =
                    contentTop >= 0 &&
                        getChildrenCopy(hosts.tree).any { it === next.tree } &&
                        getChildrenCopy(hosts.summary).any { it === next.summary } &&
                        higher.all { sibling -> children.indexOfFirst { it === sibling } > contentTop }
                // Throwing here leaves sourceContent pointing at the old content and skips closing
                // its cleanup; only the replacement reference sees the new content.
                if (!resolved) error("source_layer_order_unresolved")
                current.sourceContent = next
                next
            }
        // The old content is released only after the new content has been committed.
        old.cleanup.close()
        current.sources = snapshot
        // The table's row signature is captured now, after the swap, for later comparison.
        current.rows = ProductionOrderSearch.rowSignature(table)
        val visualGroupsUpdated = current.syncSelectionGroups(snapshot)
        RFDebugLog.diagnostic(
            feature = "production_order_ui",
            panel = "production",
            lifecycle = RFDebugLog.lifecycle(browser, "production-ui"),
            target = "sidebar",
            phase = "source_update",
            status = "success",
            fields =
                next.diagnostics +
                    mapOf(
                        "trigger" to reason,
                        "itemRefresh" to (refreshItems || itemsAlreadyFiltered),
                        "contentReused" to false,
                        "visualGroupsUpdated" to visualGroupsUpdated,
                        "sourceScrollOffset" to next.scroll.scroller?.yOffset,
                    ),
        )
    }
}
