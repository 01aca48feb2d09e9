/*
 * Hosts a source tree inside a filter row, either drawn directly by render or supplied as retained
 * external content. Preparation cuts a tree section from the row at the budget size, builds the
 * tree into it and returns a lease holding both. An update reuses that lease only when owner,
 * metrics, width and tree all agree, and it resizes the section after the tree change commits.
 */
package calvavo.ui.controls

import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.game.ui.NativePanelTree
import calvavo.geometry.LayoutRect
import calvavo.search.PickerState
import calvavo.sources.ModSource
import calvavo.ui.layout.LayoutNode
import calvavo.ui.layout.ResponsiveMetrics

internal class SourceTreeWidget(
    override val node: LayoutNode,
    override val dividerBefore: Boolean,
    private val owner: PickerState,
    private val metrics: ResponsiveMetrics,
    sources: List<ModSource>,
    private val visibleRows: Int,
    private val build: FilterRow.(LayoutRect) -> ModSourceTree
) : PreparedWidget {
    /**
     * Keeps its own copy of the list, so later changes to the caller's list do not alter what
     * updates pass to the tree.
     */
    private val sources = sources.toList()

    override fun render(side: FilterRow, node: LayoutNode) {
        side.build(node.rect)
    }

    override fun binding(side: FilterRow, node: LayoutNode): UiExternalContent = object : UiRetainedContent {
        override fun prepare(context: UiContentPreparation): UiContentLease {
            val section = side.treeSection(
                context.surface,
                context.budget.width,
                context.budget.height,
                context::acceptsInput,
                context::isContentActive,
                context::inputAdmission
            )
            // This is registered before the tree is built, so the section panel's inputs are
            // cancelled when the context runs its cleanup.
            context.deferCleanup("source-widget", AutoCloseable { NativePanelTree.cancelInputs(section.panel) })
            // The tree is laid out at the section's origin and fills the whole budget; for
            // example, a 300×120 budget gives LayoutRect(0, 0, 300, 120).
            val tree = build(section, LayoutRect(0f, 0f, context.budget.width, context.budget.height))
            tree.bindParentAdmission(context::inputAdmission)
            return Lease(tree, owner, metrics, section, context.budget.width, context.budget.height)
        }

        // Height is not compared here, because the tree decides whether it can absorb the new
        // height and the section is resized on commit; any other lease type forces a fresh
        // prepare.
        override fun allowsUpdate(lease: UiContentLease, revision: Long, budget: UiBudget): Boolean {
            val old = lease as? Lease ?: return false
            return old.owner === owner && old.metrics == metrics &&
                old.width == budget.width &&
                old.tree.allowsUpdate(sources, visibleRows, revision, budget.height)
        }

        override fun prepareUpdate(lease: UiContentLease, revision: Long, budget: UiBudget): UiPreparedChange {
            // Rejecting a lease that allowsUpdate would refuse is what makes the unchecked cast
            // below safe to rely on.
            check(allowsUpdate(lease, revision, budget)) { "source_widget_update_unavailable" }
            val old = lease as Lease
            val change = old.tree.prepareUpdate(sources, visibleRows, revision, budget.height)
            // Resize the section panel only once the tree change has been committed.
            return SourceViewportChange(change) {
                old.section.panel.position.setSize(budget.width, budget.height)
                old.contentHeight = budget.height
            }
        }
    }

    /**
     * It records the inputs the lease was built from so allowsUpdate can compare them;
     * contentHeight changes only when an update commits.
     */
    private class Lease(
        val tree: ModSourceTree,
        val owner: PickerState,
        val metrics: ResponsiveMetrics,
        val section: FilterRow,
        val width: Float,
        override var contentHeight: Float
    ) : UiPreparedContentLease {
        override val preparedTree: UiPreparedTree
            get() = tree.fragment

        override fun setEnabled(value: Boolean) {
            section.setInputEnabled(value)
            preparedTree.setAvailability(value, true)
        }

        override fun activate() {
            section.resumeInput()
        }

        override fun published() {
            preparedTree.published()
        }

        override fun deactivate() {
            section.pauseInput()
            tree.pauseInput()
        }

        override fun reactivate() {
            section.resumeInput()
            preparedTree.reactivate()
        }

        override fun close() {}
    }
}
