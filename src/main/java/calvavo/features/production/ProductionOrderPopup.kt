/*
 * Widens a production-order popup so each of its three browser panels can fit a sidebar beside its
 * table, then resizes and repositions the native child components to match. prepare first checks
 * the native tree and every size budget without changing anything. It then records each affected
 * node's original rect, derives desired rects and before/after placements for each child, and
 * applies popup width, inner/owner sizes, child placements and popup position in that order. If
 * any step throws, the failure branch restores the recorded sizes and placements once resizing has
 * begun, and both outcomes are logged.
 */
package calvavo.features.production

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.TagDisplayAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.util.WeakHashMap
import kotlin.math.abs
import calvavo.diagnostics.RFDebugLog
import calvavo.game.ui.GameAccess
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.NativeTableAdapter
import calvavo.game.ui.getBottom
import calvavo.game.ui.getChildrenCopy
import calvavo.game.ui.getHeight
import calvavo.game.ui.getLeft
import calvavo.game.ui.getParent
import calvavo.game.ui.getWidth
import calvavo.geometry.LayoutRect
import calvavo.geometry.RectGeometry
import calvavo.ui.layout.GameWindowLayout
import calvavo.ui.layout.ResponsiveMetrics

object ProductionOrderPopup {
    /**
     * Keys are held weakly so discarded popups can be collected; the Boolean is only a marker.
     */
    private val attempted = WeakHashMap<UIPanelAPI, Boolean>()

    private data class Entry(
        val child: UIComponentAPI,
        val parent: UIPanelAPI,
        val before: ProductionPopupLayout.Placement,
        val after: ProductionPopupLayout.Placement
    )

    fun prepare(popup: UIPanelAPI, inner: UIPanelAPI, owner: UIPanelAPI) {
        // put returns the previous value, so any later call for the same popup returns here, even
        // when the first attempt fell back.
        if (attempted.put(popup, true) != null) return
        // Insertion order is kept, and remember's putIfAbsent keeps the first captured rect when a
        // node is reached twice, for example when inner and owner are the same panel.
        val originals = linkedMapOf<UIComponentAPI, LayoutRect>()
        val entries = mutableListOf<Entry>()
        var resized = false

        fun remember(node: UIComponentAPI) {
            originals.putIfAbsent(node, rect(node))
        }

        // Everything before resized = true only reads and validates, so an error thrown there
        // reaches onFailure with nothing to roll back.
        runCatching {
            val parent = popup.getParent() ?: error("popup_detached")
            check(NativePanelTree.isMountedUnder(parent, popup) && NativePanelTree.isMountedUnder(inner, owner))
            val browsers = ProductionOrderSourceTags.browsers(owner)
            // The layout works only for exactly three browsers; any other count aborts.
            if (browsers.size != 3) error("browser_contract_unavailable")
            val settings = Global.getSettings()
            val game = GameWindowLayout.resolve(settings)
            val metrics = ResponsiveMetrics.forScreen(game.width, game.height)
            val border = ProductionPopupLayout.available(rect(parent), LayoutRect(0f, 0f, game.width, game.height), metrics.padding) ?: error("popup_parent_budget_unavailable")
            // Extra width the widest browser needs so its sidebar fits beside its current content.
            val frontier = browsers.maxOf { browser ->
                val right = browser.getChildrenCopy().maxOfOrNull { it.getLeft() + it.getWidth() } ?: browser.getLeft()
                val tags = ProductionOrderSourceTags.findPanel(browser) as? TagDisplayAPI ?: error("tags_unavailable")
                val groups = ProductionOrderFilters.displayGroups(browser, ProductionOrderSourceTags.snapshot(browser, tags).groups)
                val sidebar = ProductionOrderUI.sidebarPreferred(groups, metrics)
                // NaN fails this comparison and infinity exceeds MAX_VALUE, so both abort. For
                // example, left 100, width 400, rightmost child edge 480, gutter 8, sidebar 120
                // and padding 10 request 480+8+120+10-100-400 = 118 extra width; a negative result
                // becomes 0.
                check(abs(sidebar) <= Float.MAX_VALUE) { "sidebar_minimum_unavailable" }
                (right + metrics.gutter + sidebar + metrics.padding - browser.getLeft() - browser.getWidth()).coerceAtLeast(0f)
            }
            // The largest request across browsers drives a single growth that every browser and
            // the popup share.
            val layout = ProductionPopupLayout.measure(rect(popup), border, frontier) ?: error("screen_budget_unavailable")
            val targets = browsers.associateWith { ProductionPopupLayout.browser(rect(owner), rect(it), layout.growth) }
            // This pass only validates: the planned sidebar rect must not overlap any child except
            // the table, the tag branch and hidden priority nodes, and runtimeLayout must fit the
            // sidebar.
            browsers.forEach { browser ->
                val table = ProductionOrderSourceTags.table(browser) ?: error("table_unavailable")
                val tags = ProductionOrderSourceTags.findPanel(browser) as? TagDisplayAPI ?: error("tags_unavailable")
                val groups = ProductionOrderFilters.displayGroups(browser, ProductionOrderSourceTags.snapshot(browser, tags).groups)
                val plan = ProductionOrderUI.widthPlan(targets.getValue(browser), rect(table), NativeTableAdapter.columns(table).size, groups, metrics) ?: error("native_lane_unavailable")
                val nativeTagBranch = NativePanelTree.directChildContaining(browser, tags as? UIComponentAPI ?: error("tag_component_unavailable"))
                val hidden = ProductionOrderTableViewport.hiddenPriorityNodes(browser)
                val blockers = browser.getChildrenCopy()
                    .filter { it !== table && it !== nativeTagBranch && hidden.none { h -> h === it } }
                check(RectGeometry.clearOf(plan.sidebar, blockers.map { rect(it) })) { "native_lane_blocked" }
                ProductionOrderUI.runtimeLayout(plan.sidebar.width, plan.sidebar.height, groups, metrics) ?: error("minimum_budget_unavailable")
            }
            // setSize is found by reflection with two parameters; zero or several matches abort
            // before any change.
            val setSize = GameAccess.getMethodsMatching(popup, "setSize", 2).singleOrNull()
                ?: error("popup_resize_unavailable")

            // Rects are captured after all checks and just before the first mutation, so they
            // reflect the untouched layout.
            remember(popup)
            remember(inner)
            remember(owner)
            owner.getChildrenCopy().forEach(::remember)
            browsers.forEach { it.getChildrenCopy().forEach(::remember) }
            // The popup takes the measured width, inner and owner widen by growth (a width of 600
            // with growth 118 becomes 718), each browser takes its target, and every other node
            // keeps its bounds.
            val desired = originals.mapValues { (node, bounds) ->
                when {
                    node === popup -> bounds.copy(width = layout.width)
                    node === inner || node === owner -> bounds.copy(width = bounds.width + layout.growth)
                    node is UIPanelAPI && targets.containsKey(node) -> targets.getValue(node)
                    else -> bounds
                }
            }

            // Both placements are relative to the host, so before uses original rects and after
            // uses desired rects for child and host alike.
            fun addEntry(child: UIComponentAPI, host: UIPanelAPI) {
                val before = originals.getValue(child)
                val hostBefore = originals.getValue(host)
                entries.add(Entry(child, host, ProductionPopupLayout.arrange(before, hostBefore), ProductionPopupLayout.arrange(desired.getValue(child), desired.getValue(host))))
            }

            owner.getChildrenCopy().forEach { addEntry(it, owner) }
            browsers.forEach { browser ->
                browser.getChildrenCopy().forEach { addEntry(it, browser) }
            }
            // Re-checks the tree after all the measuring calls, so a reparented node aborts the
            // attempt before anything is resized.
            check(NativePanelTree.isMountedUnder(parent, popup) && NativePanelTree.isMountedUnder(inner, owner))
            check(entries.all { it.child.getParent() === it.parent }) { "native_tree_changed" }
            // Offsets are taken against the parent before resizing; left moves the popup to the
            // measured x, and bottom keeps its current vertical offset.
            val left = layout.x - parent.getLeft()
            val bottom = popup.getBottom() - parent.getBottom()
            // Set before the first mutation so that any later failure triggers rollback.
            resized = true
            setSize.invoke(popup, layout.width, popup.getHeight())
            listOf(inner, owner).distinct().forEach { node ->
                val target = desired.getValue(node)
                node.position.setSize(target.width, target.height)
            }
            // Children are placed only after their hosts have their new sizes.
            entries.forEach { apply(it.child, it.after) }
            popup.position.inBL(left, bottom)
            RFDebugLog.diagnostic("production_order_ui", "production", RFDebugLog.lifecycle(owner, "production"), "dialog", "resize", "success", fields = mapOf("growth" to layout.growth, "requestedGrowth" to frontier, "width" to layout.width, "x" to layout.x, "tableWidthsPreserved" to true, "browserPlans" to browsers.map { browser -> val target = targets.getValue(browser); mapOf("browser" to browser.javaClass.simpleName, "bottom" to target.y, "ownerBottom" to owner.getBottom(), "originalBottom" to originals.getValue(browser).y, "top" to target.y + target.height, "height" to target.height) }))
        }.onFailure { cause ->
            val rollbackErrors = mutableListOf<String>()

            // Runs one rollback step, recording the failure type instead of aborting the rest.
            fun restore(action: () -> Unit) {
                // Each rollback step runs independently, and a failure records only the exception
                // class name.
                runCatching { action() }.onFailure { rollbackErrors += it::class.java.simpleName }
            }

            if (resized) {
                // single() throws if the reflective lookup no longer matches exactly one method;
                // restore catches that and continues.
                restore { GameAccess.getMethodsMatching(popup, "setSize", 2).single().invoke(popup, originals.getValue(popup).width, originals.getValue(popup).height) }
                // Restores every recorded node's original size, the popup included.
                originals.forEach { (node, bounds) -> restore { node.position.setSize(bounds.width, bounds.height) } }
                entries.forEach { entry -> restore { apply(entry.child, entry.before) } }
                restore {
                    val bounds = originals.getValue(popup)
                    // Uses the absolute left and bottom captured by rect.
                    popup.position.setLocation(bounds.x, bounds.y)
                }
            }
            // rollbackSucceeded is true only when rollback ran and no step failed.
            RFDebugLog.diagnostic("production_order_ui", "production", RFDebugLog.lifecycle(owner, "production"), "dialog", "resize", "fallback", cause.message ?: cause::class.java.simpleName, fields = mapOf("rollback" to resized, "rollbackSucceeded" to (resized && rollbackErrors.isEmpty()), "rollbackErrors" to rollbackErrors))
        }
    }

    /**
     * Size is set before position, so top-left placement uses the final dimensions.
     */
    private fun apply(child: UIComponentAPI, placement: ProductionPopupLayout.Placement) {
        child.position.setSize(placement.width, placement.height)
        child.position.inTL(placement.left, placement.top)
    }

    /**
     * y holds the bottom edge, matching the bottom-left coordinates used elsewhere here.
     */
    private fun rect(node: UIComponentAPI): LayoutRect {
        return LayoutRect(node.getLeft(), node.getBottom(), node.getWidth(), node.getHeight())
    }
}
