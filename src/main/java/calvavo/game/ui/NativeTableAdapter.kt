/*
 * Wraps the game's native table, list and refit-dialog objects, reaching their methods and fields
 * by name through GameAccess, so callers can read rows, columns and header labels, remove or
 * reorder rows, and resize the table's content width and viewport height. Widths changed by
 * resizeContentWidth are remembered in weak maps keyed by component, list and table. remove,
 * removeBatch and reorder call restoreContentWidth afterwards so the narrowed widths survive
 * native relayout, and resetContentWidth puts the remembered originals back. Row changes are
 * wrapped in suspendRecompute and resumeRecompute when the table offers them. NormalInstallContext
 * pins one refit dialog, ship display and mods widget to a fleet member and module path, and
 * re-checks that pinning before each hull mod install.
 */
package calvavo.game.ui

import calvavo.features.hullmod.ResizeColumnsApplyTableSize
import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.combat.ShipVariantAPI
import com.fs.starfarer.api.fleet.FleetMemberAPI
import com.fs.starfarer.api.loading.HullModSpecAPI
import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.diagnostics.ui.UiPerformance
import calvavo.geometry.RectGeometry
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap
import kotlin.math.abs

object NativeTableAdapter {

    /**
     * First-seen width of each component narrowed by resizeContentWidth. Later resizes subtract
     * from this base instead of from the current width, so repeating a resize never compounds;
     * weak keys let discarded components drop out.
     */
    private val originalWidths = WeakHashMap<UIComponentAPI, Float>()
    /**
     * First-seen item width of each native list, kept for the same reason as originalWidths and
     * restored by resetContentWidth.
     */
    private val originalItemWidths = WeakHashMap<Any, Float>()
    /**
     * Last (oldWidth, newWidth) pair applied to each table, which restoreContentWidth replays.
     */
    private val contentWidthTargets = WeakHashMap<UIPanelAPI, Pair<Float, Float>>()
    /**
     * Cached hullModEnabled answers per row object. Only non-null results are stored, so a failed
     * lookup is retried on the next call.
     */
    private val rowAvailability = WeakHashMap<Any, Boolean>()

    /**
     * Any exception from the native call becomes null instead of propagating.
     */
    fun header(table: UIPanelAPI): Any? =
        runCatching { GameAccess.invoke(table, "getHeader") }.getOrNull()

    /**
     * Empty when there is no header, getColumns returns something other than a list, or a call
     * throws; null entries are dropped.
     */
    fun columns(table: UIPanelAPI): List<Any> =
        runCatching {
            (header(table)?.let { GameAccess.invoke(it, "getColumns") } as? List<*>)?.filterNotNull().orEmpty()
        }.getOrDefault(emptyList())

    fun rows(table: UIPanelAPI): List<Any> =
        runCatching { (GameAccess.invoke(table, "getRows") as? List<*>)?.filterNotNull().orEmpty() }.getOrDefault(emptyList())

    /**
     * Unlike rows, this returns null rather than 0 when the rows can't be read, so callers can
     * tell "unknown" from "empty".
     */
    fun rowCount(table: UIPanelAPI): Int? =
        runCatching { (GameAccess.invoke(table, "getRows") as? Collection<*>)?.size }.getOrNull()

    fun rowButton(row: Any): UIComponentAPI? =
        runCatching { GameAccess.invoke(row, "getButton") as? UIComponentAPI }.getOrNull()

    fun data(row: Any): Any? = runCatching { GameAccess.invoke(row, "getData") }.getOrNull()

    /**
     * Button text wins when the header button is a ButtonAPI; otherwise the label is dug out of
     * the column object.
     */
    fun headerLabel(button: Any, column: Any): String? =
        runCatching {
            (button as? ButtonAPI)?.text ?: headerLabelFallback(button, column)
        }.getOrNull()

    /**
     * Needs exactly one non-static UIComponentAPI field on the column that is neither the given
     * button nor any ButtonAPI, then exactly one non-static String field on that component. Zero
     * or several candidates at either step give null rather than a guess.
     */
    private fun headerLabelFallback(button: Any, column: Any): String? {
        val model = GameAccess.getFieldsMatching(
            column,
            null,
            null,
            UIComponentAPI::class.java,
        )
            .filterNot { it.isStatic }
            .mapNotNull { it.get(column) as? UIComponentAPI }
            .filter { it !== button && it !is ButtonAPI }
            .singleOrNull()
            ?: return null
        val text = GameAccess.getFieldsMatching(model, null, String::class.java)
            .filterNot { it.isStatic }
            .singleOrNull()
            ?: return null
        return text.get(model) as? String
    }

    /**
     * A ButtonAPI answers directly; otherwise the row must have exactly one zero-argument
     * isEnabled method returning a Boolean, else null.
     */
    fun enabled(row: Any): Boolean? {
        (row as? ButtonAPI)?.let { return it.isEnabled }
        return runCatching {
            GameAccess.getMethodsMatching(row, "isEnabled", 0).singleOrNull()?.invoke(row) as? Boolean
        }.getOrNull()
    }

    /**
     * Tries three sources in order: the row's own enabled flag (read live, never cached), the
     * cache, then the dialog's isApplicable check against the current ship. Null means no source
     * could answer.
     */
    fun hullModEnabled(
        dialog: UIPanelAPI,
        row: Any,
    ): Boolean? {
        enabled(row)?.let { return it }
        rowAvailability[row]?.let { return it }
        val resolved = runCatching { resolveRowApplicable(dialog, row) }.getOrNull()
        if (resolved != null) rowAvailability[row] = resolved
        return resolved
    }

    /**
     * Follows dialog to refit panel to ship display to ship; any missing link, or missing row
     * data, gives null.
     */
    private fun resolveRowApplicable(
        dialog: UIPanelAPI,
        row: Any,
    ): Boolean? {
        val refit = GameAccess.invoke(dialog, "getRefitPanel") ?: return null
        val display = GameAccess.invoke(refit, "getShipDisplay") ?: return null
        val ship = GameAccess.invoke(display, "getShip") ?: return null
        val rowData = data(row) ?: return null
        return GameAccess.invoke(dialog, "isApplicable", rowData, ship) as? Boolean
    }
    fun scroller(table: UIPanelAPI): Any? =
        runCatching { GameAccess.invoke(table, "getList")?.let { GameAccess.invoke(it, "getScroller") } }.getOrNull()

    /**
     * Returns the scroller so the caller can hand it to restoreScroll after a rebuild. It is
     * returned even when saving failed; null means there is no scroller, and restoreScroll(null)
     * does nothing.
     */
    fun saveScroll(table: UIPanelAPI): Any? {
        val scroller = scroller(table) ?: return null
        runCatching { GameAccess.invoke(scroller, "saveVerticalScrollState") }
        return scroller
    }

    fun restoreScroll(scroller: Any?) {
        runCatching { scroller?.let { GameAccess.invoke(it, "restoreVerticalScrollState") } }
    }

    /**
     * Not wrapped in runCatching like the readers above, so a failing native call reaches the
     * caller.
     */
    fun rebuild(dialog: UIPanelAPI) {
        GameAccess.invoke(dialog, "updateTable")
    }

    /**
     * Removes rows one at a time through the table. Suspension is optional: if suspendRecompute
     * fails the rows are still removed, and resumeRecompute is called only when suspension
     * succeeded so the pair stays balanced.
     */
    fun remove(
        table: UIPanelAPI,
        rows: Collection<Any>,
    ) {
        if (rows.isEmpty()) return
        val suspended = runCatching {
            GameAccess.invoke(table, "suspendRecompute")
            true
        }.getOrDefault(false)
        try {
            rows.forEach { row -> GameAccess.invoke(table, "removeRow", row) }
        } finally {
            if (suspended) {
                runCatching { GameAccess.invoke(table, "resumeRecompute") }
            }
            // Runs in finally, so the recorded narrow width is reapplied even if a removal throws
            // partway through.
            restoreContentWidth(table)
        }
    }

    /**
     * Resolves every native method before touching anything and fails with a named error if one is
     * missing or ambiguous, so the table is left intact. The selected row goes through the table's
     * removeRow; every other row is removed from the list by its button, followed by one collapse
     * pass.
     */
    fun removeBatch(
        table: UIPanelAPI,
        rows: Collection<Any>,
        diagnosticFeature: String = "production_order_ui",
        diagnosticPanel: String = "production",
    ) {
        if (rows.isEmpty()) return
        val list = GameAccess.invoke(table, "getList") ?: error("list_unavailable")
        val remove = GameAccess.getMethodsMatching(list, "removeItem", 1).singleOrNull()
            ?: error("remove_item_unavailable")
        val collapse = GameAccess.getMethodsMatching(list, "collapseEmptySlots", 0).singleOrNull()
            ?: error("collapse_unavailable")
        val suspend = GameAccess.getMethodsMatching(table, "suspendRecompute", 0).singleOrNull()
            ?: error("suspend_unavailable")
        val resume = GameAccess.getMethodsMatching(table, "resumeRecompute", 0).singleOrNull()
            ?: error("resume_unavailable")
        val selected = GameAccess.invoke(table, "getSelected")
        // Compared by identity, so an equal but distinct row object does not count as the
        // selection.
        val selectedRemoved = rows.any { it === selected }
        val removeSelected = selected.takeIf { selectedRemoved }?.let {
            GameAccess.getMethodsMatching(table, "removeRow", 1).singleOrNull()
                ?: error("remove_selected_unavailable")
        }
        // The selected row is left out here because it is removed separately by removeSelected.
        val kept = rows.filterNot { it === selected && selectedRemoved }
        val buttons = kept.map { row ->
            GameAccess.invoke(row, "getButton") ?: error("row_button_unavailable")
        }
        batchRemoval(
            count = buttons.size,
            selectedRemoved = selectedRemoved,
            suspend = { suspend.invoke(table) },
            resume = { resume.invoke(table) },
            removeSelected = { removeSelected?.invoke(table, selected) },
            remove = { index -> remove.invoke(list, buttons[index]) },
            collapse = { collapse.invoke(list) },
        )
        restoreContentWidth(table)
        // With the selected row plus two others removed, this logs removed=3 and collapsePasses=2:
        // one for the selected-row path and one for the list collapse.
        RFDebugLog.diagnostic(
            feature = diagnosticFeature,
            panel = diagnosticPanel,
            lifecycle = RFDebugLog.lifecycle(table, "$diagnosticPanel-table"),
            target = "table",
            phase = "batch_remove",
            status = "success",
            reason = null,
            fields = mapOf(
                "removed" to rows.size,
                "collapsePasses" to ((if (selectedRemoved) 1 else 0) + if (buttons.isNotEmpty()) 1 else 0),
            ),
        )
    }

    /**
     * Order is suspend, then the selected row, then each list item by index, then one collapse
     * only when count is above zero, and resume in finally so it runs even if a step throws. With
     * count=0 and selectedRemoved=true, only suspend, removeSelected and resume run; with neither,
     * nothing runs.
     */
    internal fun batchRemoval(
        count: Int,
        selectedRemoved: Boolean,
        suspend: () -> Unit,
        resume: () -> Unit,
        removeSelected: () -> Unit,
        remove: (Int) -> Unit,
        collapse: () -> Unit,
    ) {
        if (count == 0 && !selectedRemoved) return
        suspend()
        try {
            if (selectedRemoved) removeSelected()
            repeat(count) { remove(it) }
            if (count > 0) collapse()
        } finally {
            resume()
        }
    }

    /**
     * Returns false when the list or its items can't be read or the requested rows don't map
     * one-to-one onto the current items. Returns true at once if the items are already in that
     * order.
     */
    fun reorder(table: UIPanelAPI, ordered: List<Any?>): Boolean {
        val list = runCatching { GameAccess.invoke(table, "getList") }.getOrNull() ?: return false
        val nativeItems = runCatching { GameAccess.invoke(list, "getItems") as? MutableList<Any?> }.getOrNull()
            ?: return false
        val orderedItems = orderedItems(nativeItems, ordered) { row -> row?.let { rowButton(it) } }
            ?: return false
        if (sameIdentityOrder(nativeItems, orderedItems)) return true

        // Snapshot used to roll back if writing the new order throws.
        val original = nativeItems.toList()
        val suspended = runCatching {
            GameAccess.invoke(table, "suspendRecompute")
            true
        }.getOrDefault(false)

        // The item list is rewritten in place. On an exception the original order is put back and
        // false is reported; a failure during that rollback is swallowed.
        val committed = try {
            try {
                nativeItems.clear()
                nativeItems.addAll(orderedItems)
                GameAccess.invoke(list, "collapseEmptySlots")
                true
            } catch (e: Exception) {
                runCatching {
                    nativeItems.clear()
                    nativeItems.addAll(original)
                    GameAccess.invoke(list, "collapseEmptySlots")
                }
                false
            }
        } finally {
            if (suspended) runCatching { GameAccess.invoke(table, "resumeRecompute") }
            restoreContentWidth(table)
        }

        // A write that the table does not read back in the requested order, by identity, still
        // returns false.
        return committed && sameIdentityOrder(rows(table), ordered)
    }

    /**
     * Identity, not equals: [a, b] against [a, c] is false even when b.equals(c), and lists of
     * different length are never equal.
     */
    internal fun sameIdentityOrder(first: List<Any?>, second: List<Any?>): Boolean =
        first.size == second.size && first.zip(second).all { (left, right) -> left === right }

    /**
     * Maps each row to its button and returns those buttons as the new item order. Null when the
     * sizes differ, any row lacks a button, two rows share a button, or some current item is not
     * among the buttons. Example: items [x, y] with rows mapping to [y, x] gives [y, x]; mapping
     * to [x, x] gives null.
     */
    internal fun orderedItems(
        items: List<Any?>,
        rows: List<Any?>,
        buttonOf: (Any?) -> Any?,
    ): List<Any?>? {
        if (items.size != rows.size) return null
        // buttonOf is called inline here, so this return leaves orderedItems itself, not just the
        // lambda.
        val buttons = rows.map { row -> buttonOf(row) ?: return null }
        val unique = Collections.newSetFromMap(IdentityHashMap<Any?, Boolean>())
        if (buttons.any { button -> !unique.add(button) }) return null
        if (!items.all { unique.contains(it) }) return null
        return buttons
    }

    /**
     * The body is the largest-area child panel that is not the header, is wider than half the
     * table and taller than 1; with none, the table itself is used. For a 400-wide table, a
     * 180-wide child is ignored and a 390-wide one qualifies.
     */
    fun viewport(table: UIPanelAPI): NativeTableViewport {
        val header = header(table)
        val body = table.childrenCopy
            .filterIsInstance<UIPanelAPI>()
            .filter {
                it !== header &&
                    it.width > table.width * 0.5f &&
                    it.height > 1f
            }
            .maxByOrNull { it.width * it.height }
            ?: table

        // Clipping to the table keeps the viewport inside the table's own rectangle even when the
        // body panel extends past it.
        val bounds = RectGeometry.intersectionBounds(
            table.left,
            table.bottom,
            table.width,
            table.height,
            body.left,
            body.bottom,
            body.width,
            body.height,
        )
        return NativeTableViewport(
            bounds.x,
            bounds.y,
            bounds.x + bounds.width,
            bounds.y + bounds.height,
        )
    }

    /**
     * reduction = oldWidth - newWidth; for 600 to 520 it is 80. A list item width first seen as
     * 580 becomes 500, and a component first seen at 595 (within 12 of 600) becomes 515. Because
     * bases are cached, calling again with the same widths changes nothing.
     */
    /** Content width from originalWidth to newWidth, then the viewport to the table's height (ResizeColumnsApplyTableSize). */
    fun resizeViewport(table: UIPanelAPI, originalWidth: Float, newWidth: Float, originalHeight: Float) {
        ResizeColumnsApplyTableSize(table, originalWidth, newWidth, originalHeight)()
    }

    fun resizeContentWidth(
        table: UIPanelAPI,
        oldWidth: Float,
        newWidth: Float,
    ) {
        val reduction = oldWidth - newWidth
        // Changes under 0.1 are ignored and are not recorded for restoreContentWidth.
        if (abs(reduction) < 0.1f) return
        contentWidthTargets[table] = oldWidth to newWidth

        val list = runCatching { GameAccess.invoke(table, "getList") }.getOrNull()
        if (list != null) {
            val current = runCatching { (GameAccess.invoke(list, "getItemWidth") as? Number)?.toFloat() }.getOrNull()
            if (current != null) {
                // getOrPut keeps the first width seen, so the base is not replaced by an already
                // narrowed width.
                originalItemWidths.getOrPut(list) { current }
                // Clamped at 1 so a large reduction never produces a zero or negative width.
                val target = kotlin.math.max(1f, originalItemWidths.getValue(list) - reduction)
                if (abs(current - target) > 0.1f) setItemWidth(list, target)
            }
        }

        val header = header(table)
        // Identity set so a component reachable twice is adjusted only once per pass.
        val seen = Collections.newSetFromMap(IdentityHashMap<UIComponentAPI, Boolean>())

        // Walks at most four levels below the table and skips the header's whole subtree, so
        // header columns keep their width.
        fun visit(component: UIComponentAPI, depth: Int) {
            if (
                depth > 4 ||
                component === header ||
                !seen.add(component)
            ) {
                return
            }

            // The table itself is only traversed, never resized.
            if (component !== table) {
                // Only components that started out roughly as wide as the table are tracked.
                val original = originalWidths[component]
                    ?: component.width.takeIf { abs(it - oldWidth) <= 12f }
                        ?.also { originalWidths[component] = it }
                if (original != null) {
                    val target = kotlin.math.max(1f, original - reduction)
                    // Writing only when off by more than 0.1 keeps repeated restoreContentWidth
                    // calls from triggering needless recomputes.
                    if (abs(component.width - target) > 0.1f) {
                        component.width = target
                        // The position is recomputed after the width changes so the new width
                        // takes effect in layout.
                        GameAccess.invoke(component.position, "recompute")
                    }
                }
            }

            (component as? UIPanelAPI)?.childrenCopy?.forEach { visit(it, depth + 1) }
        }

        visit(table, 0)
    }

    /**
     * Reads the width back and throws IllegalStateException if the list did not take the value
     * within 0.1.
     */
    private fun setItemWidth(list: Any, width: Float) {
        GameAccess.invoke(list, "setItemWidth", width)
        val actual = (GameAccess.invoke(list, "getItemWidth") as? Number)?.toFloat()
        check(actual != null && abs(actual - width) <= 0.1f) { "native_item_width_unconfirmed" }
    }

    /**
     * Replays the last recorded resize, and does nothing if none was recorded. Because bases are
     * cached, components the native code reset to full width are narrowed again, and new
     * components near the old width are picked up.
     */
    fun restoreContentWidth(table: UIPanelAPI) {
        val (oldWidth, newWidth) = contentWidthTargets[table] ?: return
        resizeContentWidth(table, oldWidth, newWidth)
    }

    /**
     * Every restore is attempted even if some fail. The first failure is thrown at the end with
     * later ones attached as suppressed. Each entry is forgotten only after its own restore
     * succeeds, and the table's recorded target is dropped only when nothing failed.
     */
    fun resetContentWidth(table: UIPanelAPI) {
        var failure: Throwable? = null
        fun attempt(action: () -> Unit) {
            try {
                action()
            } catch (error: Throwable) {
                failure?.addSuppressed(error) ?: run { failure = error }
            }
        }

        val list = runCatching { GameAccess.invoke(table, "getList") }.getOrNull()
        list?.let { value ->
            originalItemWidths[value]?.let { width ->
                attempt {
                    setItemWidth(value, width)
                    originalItemWidths.remove(value)
                }
            }
        }

        // Uses the same four-level depth limit as resizeContentWidth but does not skip the header,
        // and touches only components that have a cached original width.
        fun restore(component: UIComponentAPI, depth: Int) {
            if (depth > 4) return
            originalWidths[component]?.let { width ->
                attempt {
                    component.width = width
                    GameAccess.invoke(component.position, "recompute")
                    originalWidths.remove(component)
                }
            }
            (component as? UIPanelAPI)?.childrenCopy?.forEach { restore(it, depth + 1) }
        }
        restore(table, 0)
        if (failure == null) contentWidthTargets.remove(table)
        failure?.let { throw it }
    }

    /**
     * change = newHeight - oldHeight; from 300 to 360 it is +60. Direct child panels between 265
     * and 300 high grow by 60 and are re-anchored 3 below the first child. Their own child panels
     * between 260 and 300 high also grow and are moved to the parent's left and bottom. measure
     * defaults to running each step as it is (ResizeViewportPerformanceRunner); callers can pass
     * UiPerformance.measure.
     */
    internal fun resizeViewportHeight(
        table: UIPanelAPI,
        oldHeight: Float,
        newHeight: Float,
        measure: (operation: UiPerformance.Operation, block: () -> Unit) -> Unit = ResizeViewportPerformanceRunner,
    ) {
        val change = newHeight - oldHeight
        if (abs(change) < 0.1f) {
            return
        }

        // The first child is taken as the header; a table with no children is left alone.
        val header = table.childrenCopy.firstOrNull() ?: return
        table.childrenCopy
            .filterIsInstance<UIPanelAPI>()
            .forEach { panel ->
                if (
                    panel.height !in (oldHeight - 35f)..oldHeight
                ) {
                    return@forEach
                }

                // Clamped at 1 so shrinking never gives a zero or negative height.
                panel.height = kotlin.math.max(1f, panel.height + change)
                panel.position.belowLeft(header, 3f)
                measure(UiPerformance.Operation.ORDER_VIEWPORT_BODY_RECOMPUTE) {
                    GameAccess.invoke(panel, "recompute")
                }

                panel.childrenCopy
                    .filterIsInstance<UIPanelAPI>()
                    .forEach { child ->
                        if (
                            child.height !in (oldHeight - 40f)..oldHeight
                        ) {
                            return@forEach
                        }

                        child.height = kotlin.math.max(1f, child.height + change)
                        child.position.setLocation(panel.left, panel.bottom)
                        measure(UiPerformance.Operation.ORDER_VIEWPORT_INNER_RECOMPUTE) {
                            GameAccess.invoke(child, "recompute")
                        }
                    }
            }
    }

    /**
     * Equality uses the member's identity plus the slot path, hull id and variant id, so two
     * distinct member objects with identical data are never equal. hashCode uses identityHashCode
     * to match.
     */
    class InstallTarget(
        val member: FleetMemberAPI,
        val moduleSlots: List<String>,
        val hullId: String,
        val variantId: String,
    ) {
        override fun equals(other: Any?): Boolean =
            other is InstallTarget &&
                member === other.member &&
                moduleSlots == other.moduleSlots &&
                hullId == other.hullId &&
                variantId == other.variantId

        override fun hashCode(): Int =
            31 * (31 * (31 * System.identityHashCode(member) + moduleSlots.hashCode()) +
                hullId.hashCode()) + variantId.hashCode()
    }

    /**
     * Built only through resolve. It holds the exact native objects found at that moment, and
     * stillCurrent later compares them by identity.
     */
    class NormalInstallContext private constructor(
        private val coreUI: UIPanelAPI,
        private val dialog: UIPanelAPI,
        private val table: UIPanelAPI,
        private val refitPanel: Any,
        private val shipDisplay: Any,
        private val modsWidget: UIPanelAPI,
        val ship: ShipAPI,
        internal val target: InstallTarget,
    ) {
        companion object {
            // The mods widget is the single child-provided getMods() panel that
            // exposes removeNotApplicableMods().
            internal fun resolveModsWidget(dialog: UIPanelAPI): UIPanelAPI? {
                return dialog.childrenCopy
                    .filterIsInstance<UIPanelAPI>()
                    .mapNotNull { child ->
                        try {
                            GameAccess.invoke(child, "getMods") as? UIPanelAPI
                        } catch (throwable: Throwable) {
                            null
                        }
                    }
                    .filter { panel ->
                        GameAccess.getMethodsMatching(
                            panel,
                            "removeNotApplicableMods",
                            0,
                        ).isNotEmpty()
                    }
                    .singleOrNull()
            }

            /**
             * Prefers the refit panel's own member. Otherwise it climbs parentStation links,
             * keeping the last non-null fleetMember seen, which is the one nearest the root. Null
             * on a cycle, or when a parent still remains after eight steps.
             */
            private fun rootMember(
                refitPanel: Any,
                ship: ShipAPI,
            ): FleetMemberAPI? {
                val direct = GameAccess.invoke(refitPanel, "getMember") as? FleetMemberAPI
                if (direct != null) return direct
                val seen = Collections.newSetFromMap(IdentityHashMap<ShipAPI, Boolean>())
                var current: ShipAPI? = ship
                var member: FleetMemberAPI? = null
                // Once current is null the remaining iterations return immediately, so the loop
                // ends early without breaking.
                repeat(8) {
                    val node = current ?: return@repeat
                    if (!seen.add(node)) return null
                    node.fleetMember?.let { member = it }
                    current = node.parentStation
                }
                return member.takeIf { current == null }
            }

            /**
             * A ship with no station slot, no parent and the member as its own fleet member is the
             * root, with an empty path. Otherwise it climbs to the root recording slot ids,
             * requires that root to be reached within eight steps, and requires the root to belong
             * to no member or to this one. It then needs exactly one matching path in the member's
             * variant tree. A module in slot "B" of a module in slot "A" gives ["A", "B"].
             */
            internal fun identifyTarget(
                member: FleetMemberAPI,
                ship: ShipAPI,
                variant: ShipVariantAPI,
            ): InstallTarget? {
                val hullId = runCatching { variant.hullSpec.hullId }.getOrNull() ?: return null
                val variantId = runCatching { variant.hullVariantId }.getOrNull() ?: return null
                val lastSlot = runCatching { ship.stationSlot?.id }.getOrNull()
                val parent = runCatching { ship.parentStation }.getOrNull()
                if (lastSlot == null && parent == null && ship.fleetMember === member) {
                    return InstallTarget(member, emptyList(), hullId, variantId)
                }

                // Slot ids from the root station down to this module.
                val observedPath = mutableListOf<String>()
                val seen = Collections.newSetFromMap(IdentityHashMap<ShipAPI, Boolean>())
                var current = ship
                for (depth in 0 until 8) {
                    if (!seen.add(current)) return null
                    val parentStation = current.parentStation ?: break
                    // Inserting at the front keeps the path ordered root first.
                    observedPath.add(0, current.stationSlot?.id ?: return null)
                    current = parentStation
                }
                if (
                    current.parentStation != null ||
                    current !== ship && current.fleetMember != null && current.fleetMember !== member
                ) {
                    return null
                }

                val rootVariant = member.variant ?: return null
                val paths = modulePaths(
                    root = rootVariant,
                    target = variant,
                    lastSlot = lastSlot,
                    observedPath = observedPath.takeIf { it.isNotEmpty() },
                )
                // Zero or several matching paths mean the target is ambiguous, so no target is
                // returned.
                val path = paths.singleOrNull() ?: return null
                return InstallTarget(member, path, hullId, variantId)
            }

            /**
             * Depth-first search, below depth 8, of the root variant's module slots. A path counts
             * when it equals observedPath (if given), its last slot equals lastSlot (if given),
             * and the hull id matches; the variant id is compared only when lastSlot is unknown.
             * The search continues below a match, so nested duplicates also show up and make the
             * result ambiguous.
             */
            private fun modulePaths(
                root: ShipVariantAPI,
                target: ShipVariantAPI,
                lastSlot: String?,
                observedPath: List<String>?,
            ): List<List<String>> {
                val result = mutableListOf<List<String>>()
                val targetHull = target.hullSpec.hullId
                val targetId = target.hullVariantId

                fun visit(parent: ShipVariantAPI, path: List<String>, depth: Int) {
                    if (depth >= 8) return
                    (parent.moduleSlots ?: emptyList()).forEach { slot ->
                        val module = parent.getModuleVariant(slot) ?: return@forEach
                        val nextPath = path + slot
                        if (
                            (observedPath == null || nextPath == observedPath) &&
                            (lastSlot == null || slot == lastSlot) &&
                            module.hullSpec.hullId == targetHull &&
                            (lastSlot != null || module.hullVariantId == targetId)
                        ) {
                            result.add(nextPath)
                        }
                        visit(module, nextPath, depth + 1)
                    }
                }

                visit(root, emptyList(), 0)
                return result
            }

            /**
             * Requires the dialog to be mounted under coreUI and the table under the dialog, and
             * isPermMode to return exactly false; null also rejects. Any exception along the way
             * gives null.
             */
            fun resolve(
                coreUI: UIPanelAPI,
                dialog: UIPanelAPI,
                table: UIPanelAPI,
            ): NormalInstallContext? = runCatching {
                if (
                    !NativePanelTree.isMountedUnder(coreUI, dialog) ||
                    !NativePanelTree.isMountedUnder(dialog, table) ||
                    GameAccess.invoke(dialog, "isPermMode") != false
                ) {
                    return@runCatching null
                }
                val refitPanel = GameAccess.invoke(dialog, "getRefitPanel") ?: return@runCatching null
                val shipDisplay = GameAccess.invoke(refitPanel, "getShipDisplay") ?: return@runCatching null
                val ship =
                    GameAccess.invoke(shipDisplay, "getShip") as? ShipAPI ?: return@runCatching null
                val member = rootMember(refitPanel, ship) ?: return@runCatching null
                val variant =
                    GameAccess.invoke(shipDisplay, "getCurrentVariant") as? ShipVariantAPI
                        ?: return@runCatching null
                val target = identifyTarget(member, ship, variant) ?: return@runCatching null
                val modsWidget =
                    resolveModsWidget(dialog) ?: return@runCatching null
                if (
                    !NativePanelTree.isMountedUnder(dialog, modsWidget)
                ) {
                    return@runCatching null
                }
                NormalInstallContext(
                    coreUI = coreUI,
                    dialog = dialog,
                    table = table,
                    refitPanel = refitPanel,
                    shipDisplay = shipDisplay,
                    modsWidget = modsWidget,
                    ship = ship,
                    target = target,
                )
            }.getOrNull()
        }

        private fun currentShip(): ShipAPI? =
            GameAccess.invoke(shipDisplay, "getShip") as? ShipAPI

        private fun currentVariant(): ShipVariantAPI? =
            GameAccess.invoke(shipDisplay, "getCurrentVariant") as? ShipVariantAPI

        /**
         * Re-derives every native object and compares it by identity with the ones captured, then
         * checks that the recomputed InstallTarget equals the stored one. Any exception counts as
         * not current.
         */
        fun stillCurrent(): Boolean = runCatching {
            NativePanelTree.isMountedUnder(coreUI, dialog) &&
                NativePanelTree.isMountedUnder(dialog, table) &&
                NativePanelTree.isMountedUnder(dialog, modsWidget) &&
                GameAccess.invoke(dialog, "isPermMode") == false &&
                GameAccess.invoke(dialog, "getRefitPanel") === refitPanel &&
                GameAccess.invoke(refitPanel, "getShipDisplay") === shipDisplay &&
                resolveModsWidget(dialog) === modsWidget &&
                run {
                    val currentShip = currentShip() ?: return@run false
                    val member = rootMember(refitPanel, currentShip)
                        ?: return@run false
                    val currentVariant = currentVariant()
                        ?: return@run false
                    identifyTarget(member, currentShip, currentVariant) == target
                }
        }.getOrDefault(false)

        /**
         * Throws instead of returning false when the variant can't be read, so callers can tell
         * "absent" from "unknown".
         */
        fun isInstalled(id: String): Boolean =
            currentVariant()?.hasHullMod(id)
                ?: error("Native ship variant unavailable")

        /**
         * False when the context is stale, there is no ship, or the dialog's canInstall returns
         * anything but true.
         */
        fun canInstall(spec: HullModSpecAPI): Boolean =
            currentShip()
                ?.takeIf { stillCurrent() }
                ?.let { GameAccess.invoke(dialog, "canInstall", spec, it) == true }
                ?: false

        /**
         * Refuses when the context is stale or the mod is already present. After adding the mod it
         * runs the dialog's tag update and sync, has the mods widget drop mods that are not
         * applicable, then syncs again so the UI reflects what that removal left.
         */
        fun install(id: String): Boolean {
            if (!stillCurrent()) return false
            val variant = currentVariant() ?: return false
            if (variant.hasHullMod(id)) return false

            // Snapshot used to find mods that went missing during the native sync.
            val before = variant.hullMods.toSet()
            variant.addMod(id)
            GameAccess.invoke(dialog, "updateTags", true)
            GameAccess.invoke(dialog, "syncUIWithVariant")
            GameAccess.invoke(modsWidget, "removeNotApplicableMods")
            GameAccess.invoke(dialog, "syncUIWithVariant")
            // Read again from the display, which may now hold a different variant object than the
            // one modified.
            val after = (currentVariant()?.hullMods ?: return false).toSet()
            val current = stillCurrent()
            // Logs only when diagnostics are on and something went wrong: the context changed, the
            // new mod was not kept, or a previously installed mod disappeared. The outcome can
            // still be "success" when only prior mods were lost.
            if (RefitSettings.dumpUiDiagnostics &&
                (!current || !after.contains(id) || !after.containsAll(before))
            ) {
                RFDebugLog.diagnostic(
                    feature = "hullmod_group_install",
                    panel = "hullmod",
                    lifecycle = RFDebugLog.lifecycle(dialog, "hullmod"),
                    target = "item:$id",
                    phase = "native_sync",
                    status = if (current && id in after) "success" else "failure",
                    reason = when {
                        !current -> "context_changed"
                        id !in after -> "install_not_retained"
                        else -> null
                    },
                    fields = mapOf(
                        "previewShipReplaced" to (currentShip() !== ship),
                        "variantReplaced" to (currentVariant() !== variant),
                        "installed" to (id in after),
                        "removedPriorIds" to (before - after).take(24),
                    ),
                )
            }
            // True only when the context is still current and the mod remained on the variant.
            return current && id in after
        }
    }
}
