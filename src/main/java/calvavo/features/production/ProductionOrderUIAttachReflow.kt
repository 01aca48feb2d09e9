/*
 * Prepares a rebuild of the order source content at the size the pending layout plan gives its
 * ORDER_SOURCE slot. The budget must match that slot's width and height exactly. On commit, the
 * scroll position is saved, the chrome is resized, the old content is closed, and new content is
 * mounted from the current sources.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.UIPanelAPI

import kotlin.jvm.internal.Ref

import calvavo.api.ui.UiBudget
import calvavo.ui.controls.UiPreparedChange
import calvavo.ui.layout.PickerSlot

internal class ProductionOrderUIAttachReflow(
    private val pendingLayout: Ref.ObjectRef<ProductionOrderLayoutPlan?>,
    private val browser: UIPanelAPI,
    private val browse: ProductionOrderSourceView.BrowseState,
    private val sourceChrome: ProductionOrderSourceView.Chrome,
    private val buildSource: (ProductionOrderSourceTags.Snapshot) -> ProductionOrderSourceView.Content
) : (UiBudget) -> UiPreparedChange {
    override fun invoke(budget: UiBudget): UiPreparedChange {
        // A plan must already be stored in the shared reference; if it is null, the reflow fails
        // at once.
        val next = pendingLayout.element ?: error("production_source_reflow_without_parent_plan")
        check(
            budget.width == next[PickerSlot.ORDER_SOURCE].width &&
                budget.height == next[PickerSlot.ORDER_SOURCE].height
        )
        return object : UiPreparedChange {
            override fun commit() {
                // The mounted UI is looked up again at commit time, so a retired browser fails
                // here instead of using stale content.
                val current = checkNotNull(ProductionOrderUI.mounted(browser)) {
                    "production_reflow_owner_retired"
                }
                val offset = current.sourceContent.scroll.scroller?.yOffset
                browse.scroll.save(current.sourceContent.view, offset)
                sourceChrome.resize(next)
                // Old content is cleaned up before new content is built, and the new content then
                // replaces it on the mounted UI.
                current.sourceContent.cleanup.close()
                val content = buildSource(current.sources)
                ProductionOrderSourceView.mount(sourceChrome.hosts, content, browse)
                current.sourceContent = content
            }

            override fun close() = Unit
        }
    }
}
