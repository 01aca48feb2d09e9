/*
 * Shrinks or shifts the production order table inside its browser panel and can later put it back.
 * prepare checks the table's child layout, gathers the browser's other children as blockers,
 * computes the new bounds and snapshots every affected node. apply then resizes the table and its
 * viewport, saving and restoring scroll around that work. isCurrent reports whether that result
 * still holds, and restore writes back the snapshot.
 */
package calvavo.features.production

import calvavo.diagnostics.ui.UiPerformance
import calvavo.game.ui.GameAccess
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.NativeTableAdapter
import calvavo.game.ui.bottom
import calvavo.game.ui.childrenCopy
import calvavo.game.ui.height
import calvavo.game.ui.left
import calvavo.game.ui.parent
import calvavo.game.ui.top
import calvavo.game.ui.width
import calvavo.geometry.LayoutRect
import calvavo.geometry.RectGeometry
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI

/**
 * Instances come only from prepare; originals always starts with the table itself, followed by the
 * body and tall body panels, each with its rect at prepare time.
 */
internal class ProductionOrderTableViewport private constructor(
    private val table: UIPanelAPI,
    private val browser: UIPanelAPI,
    val before: LayoutRect,
    val after: LayoutRect,
    val contentBottom: Float,
    private val originals: List<Pair<UIComponentAPI, LayoutRect>>,
) {
    /**
     * Stays empty until apply finishes every step, so isCurrent is false before a successful
     * apply.
     */
    private var applied: List<Pair<UIComponentAPI, LayoutRect>> = emptyList()

    // Still applied only while every node keeps its applied bounds and the captured tree is unchanged.
    fun isCurrent(): Boolean = table.parent === browser && applied.isNotEmpty() &&
        applied.all { (node, rect) -> node.rect() == rect } &&
        originals.drop(1).all { (node, _) -> node.parent === table || originals.any { it.first === node.parent } }

    fun apply() {
        if (table.parent !== browser) throw IllegalStateException("table_host_changed")
        // Every captured node after the table must still sit directly under the table or under
        // another captured node; any reparenting aborts before anything is moved.
        if (originals.drop(1).any { (node, _) -> node.parent !== table && originals.none { it.first === node.parent } }) {
            throw IllegalStateException("table_viewport_tree_changed")
        }
        // Scroll is saved before geometry changes and restored in the finally block, so it comes
        // back even when a step below throws.
        val scroll = UiPerformance.measure(browser, "production", UiPerformance.Operation.ORDER_VIEWPORT_SCROLL_SAVE) {
            NativeTableAdapter.saveScroll(table)
        }
        try {
            UiPerformance.measure(browser, "production", UiPerformance.Operation.ORDER_VIEWPORT_GEOMETRY) {
                UiPerformance.measure(browser, "production", UiPerformance.Operation.ORDER_VIEWPORT_OUTER_SIZE) {
                    // inTL takes an offset from the browser's top-left corner: with browser top
                    // 800, after.y 100 and height 500, the table's top lands 200 below the
                    // browser's top.
                    table.position.setSize(after.width, after.height)
                    table.position.inTL(
                        after.x - browser.left,
                        browser.top - after.y - after.height,
                    )
                }
                UiPerformance.measure(browser, "production", UiPerformance.Operation.ORDER_VIEWPORT_OUTER_RECOMPUTE) {
                    GameAccess.invoke(table.position, "recompute")
                }
            }
            UiPerformance.measure(browser, "production", UiPerformance.Operation.ORDER_VIEWPORT_NATIVE_RESIZE) {
                // The native resize gets both the old and new heights, and each inner operation it
                // runs is timed through the callback.
                NativeTableAdapter.resizeViewportHeight(table, before.height, after.height) { operation, action ->
                    UiPerformance.measure(browser, "production", operation, block = action)
                }
            }
            // After resizing, the viewport's bottom must agree with the bottom computed at prepare
            // time; on mismatch applied keeps its previous value.
            if (!ProductionOrderLayout.sharedContentBottom(contentBottom, NativeTableAdapter.viewport(table).bottom)) {
                throw IllegalStateException("table_content_bottom_mismatch")
            }
            // Actual resulting rects are stored instead of `after`, because child panels move with
            // the table and isCurrent compares each node against its own rect.
            applied = originals.map { (node, _) -> node to node.rect() }
        } finally {
            UiPerformance.measure(browser, "production", UiPerformance.Operation.ORDER_VIEWPORT_SCROLL_RESTORE) {
                NativeTableAdapter.restoreScroll(scroll)
            }
        }
    }

    fun restore() {
        // Every node is attempted even if an earlier one fails, so one bad node does not leave the
        // rest moved; only the failure count is reported.
        val failures = originals.mapNotNull { (node, rect) ->
            runCatching {
                node.position.setSize(rect.width, rect.height)
                // The captured x and y are the absolute left and bottom taken by rect().
                node.position.setLocation(rect.x, rect.y)
                GameAccess.invoke(node.position, "recompute")
            }.exceptionOrNull()
        }
        if (failures.isNotEmpty()) throw IllegalStateException("table_viewport_restore_failed:${failures.size}")
    }

    companion object {
        /**
         * True only in PRODUCTION mode, for one of the three named controls, and only when it is
         * fully transparent.
         */
        internal fun hiddenPriorityControl(mode: String?, field: String, opacity: Float): Boolean =
            mode == "PRODUCTION" && field in setOf("selectAll", "unselectAll", "unselectAllReally") &&
                opacity == 0f

        fun hiddenPriorityNodes(browser: UIPanelAPI): List<UIComponentAPI> {
            val mode = (GameAccess.invoke(browser, "getMode") as? Enum<*>)?.name
            return listOf("selectAll", "unselectAll", "unselectAllReally").mapNotNull { field ->
                val slot = with(GameAccess) { browser.getFieldsMatching(field, searchSuperclass = true) }.singleOrNull()
                val node = slot?.get(browser) as? UIComponentAPI
                node?.takeIf { hiddenPriorityControl(mode, field, it.opacity) && it.parent === browser }
            }
        }

        fun prepare(
            browser: UIPanelAPI,
            table: UIPanelAPI,
            tags: UIPanelAPI,
            sidebar: UIComponentAPI,
            contentBottom: Float,
            targetWidth: Float = table.width,
            targetLeft: Float = table.left,
        ): ProductionOrderTableViewport {
            if (table.parent !== browser) throw IllegalStateException("table_host_changed")
            val children = table.childrenCopy
            // A child count from 1 to 16 is accepted, and the header must come first.
            if (children.size !in 1..16) throw IllegalStateException("table_children_unknown")
            val before = table.rect()
            val header = NativeTableAdapter.header(table) as? UIComponentAPI
                ?: throw IllegalStateException("table_header_missing")
            if (children.first() !== header) throw IllegalStateException("table_header_order_unknown")
            // The body panel spans nearly the whole table height, minus at most the header strip.
            val bodies = children.filterIsInstance<UIPanelAPI>()
                .filter { it !== header && before.height - 35f <= it.height && it.height <= before.height }
            val body = bodies.singleOrNull() ?: throw IllegalStateException("table_body_ambiguous")
            val tagBranch = NativePanelTree.directChildContaining(browser, tags)
                ?: throw IllegalStateException("tag_branch_missing")
            val hidden = hiddenPriorityNodes(browser)
            // Any other direct child of the browser counts as a blocker the new bounds must avoid;
            // the table, the tag branch, the sidebar and the hidden priority controls are exempt.
            val blockers = browser.childrenCopy.filter { node ->
                node !== table && node !== tagBranch && node !== sidebar && hidden.none { it === node }
            }.map { it.rect() }
            val inset = ProductionOrderLayout.frameInset(
                browser.bottom,
                contentBottom,
                NativeTableAdapter.viewport(table).bottom - before.y,
            ) ?: throw IllegalStateException("table_content_inset_unavailable")
            // Width may only shrink: it must satisfy 0 < targetWidth <= before.width.
            if (!targetWidth.isFinite() || targetWidth <= 0f || targetWidth > before.width) {
                throw IllegalStateException("table_width_budget")
            }
            // The left edge may only stay put or move right.
            if (!targetLeft.isFinite() || targetLeft < before.x) {
                throw IllegalStateException("table_left_budget")
            }
            val after = ProductionOrderLayout.tableBounds(
                browser.rect(),
                before.copy(x = targetLeft, width = targetWidth),
                inset,
                blockers,
            ) ?: throw IllegalStateException("table_budget_or_control_conflict")
            // A horizontal move must additionally leave the bounds clear of every blocker.
            if (targetLeft != before.x && !RectGeometry.clearOf(after, blockers)) {
                throw IllegalStateException("table_horizontal_control_conflict")
            }
            val bodyChildren = body.childrenCopy
            if (bodyChildren.size > 16) throw IllegalStateException("body_children_unknown")
            // Body panels within 40 of the table height are captured too; for a 500-high table,
            // heights 460 to 500 qualify.
            val affected = listOf(table, body) + bodyChildren
                .filterIsInstance<UIPanelAPI>()
                .filter { before.height - 40f <= it.height && it.height <= before.height }
            return ProductionOrderTableViewport(
                table, browser, before, after, contentBottom,
                affected.distinct().map { it to it.rect() },
            )
        }

        /**
         * x is the left edge and y the bottom edge.
         */
        private fun UIComponentAPI.rect() = LayoutRect(left, bottom, width, height)
    }
}
