/*
 * Narrows the native production-order table to a requested width by recomputing each column's left
 * and right edges and moving and resizing its header button to match. prepare reads the column
 * floats, header buttons and current geometry, checks them against fixed limits, and splits the
 * free width among columns in proportion to their old widths, returning null when no narrowing is
 * needed. The resulting object turns that plan into paired do/undo steps run by
 * ProductionWidthMutation, so apply lays out the new geometry and restore puts back the captured
 * values, each keeping the scroll position and logging a per-column diagnostic.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import kotlin.math.abs
import calvavo.diagnostics.RFDebugLog
import calvavo.features.hullmod.HullModColumnProfile
import calvavo.features.hullmod.HullModTableColumns
import calvavo.game.ui.GameAccess
import calvavo.game.ui.NativeTableAdapter
import calvavo.game.ui.bottom
import calvavo.game.ui.height
import calvavo.game.ui.left
import calvavo.game.ui.parent
import calvavo.game.ui.width
import calvavo.geometry.LayoutRect

/**
 * Built only by prepare; before is the table width at that moment and after the requested one,
 * while values and bounds hold the original column edges and component rectangles that every undo
 * action writes back.
 */
class ProductionOrderTableWidth private constructor(
    private val browser: UIPanelAPI,
    internal val table: UIPanelAPI,
    private val tags: Any,
    val before: Float,
    val after: Float,
    private val header: UIComponentAPI,
    private val columns: List<Any>,
    private val fields: List<List<GameAccess.FieldSlot>>,
    private val buttons: List<UIComponentAPI>,
    private val bounds: List<Pair<UIComponentAPI, LayoutRect>>,
    private val values: List<List<Float>>,
    private val targets: FloatArray,
    private val gap: Float
) {
    fun apply() = submit(false)
    fun restore() = submit(true)

    // Each step pairs the resize action with the action that puts the original geometry back.
    private fun steps(): List<ProductionWidthMutation.Step> {
        val result = mutableListOf<ProductionWidthMutation.Step>()
        // Running left edge of the next column, measured from the header's origin.
        var x = 0f
        for (index in columns.indices) {
            val left = x
            // Slot 0 holds the smaller original value, so it gets the new left edge and slot 1 the
            // right edge; with targets 200 and 100 and gap 4, column 0 spans 0..200 and column 1
            // spans 204..304.
            fields[index].forEachIndexed { slot, field ->
                result += ProductionWidthMutation.Step(
                    "column.$index.$slot",
                    { field.set(columns[index], if (slot == 0) left else left + targets[index]) },
                    { field.set(columns[index], values[index][slot]) })
            }
            result += ProductionWidthMutation.Step(
                "button.$index",
                {
                    buttons[index].position.setSize(targets[index], buttons[index].height)
                    // The button is placed inside the header, so diagnose compares its left minus
                    // the header's left against the planned left edge.
                    buttons[index].position.inTL(left, 0f)
                    GameAccess.invoke(buttons[index].position, "recompute")
                },
                {
                    // Components are matched by identity against the rectangles captured in
                    // prepare.
                    val old = bounds.single { it.first === buttons[index] }.second
                    buttons[index].position.setSize(old.width, old.height)
                    buttons[index].position.setLocation(old.x, old.y)
                    GameAccess.invoke(buttons[index].position, "recompute")
                })
            x += targets[index] + gap
        }
        // The last column has no trailing gap, so the header width is the sum of the targets plus
        // one gap between each pair of columns.
        val headerWidth = x - gap
        listOf(table, header).forEach { owner ->
            result += ProductionWidthMutation.Step(
                if (owner === table) "table" else "header",
                {
                    owner.width = if (owner === table) after else headerWidth
                    GameAccess.invoke(owner.position, "recompute")
                },
                {
                    val old = bounds.single { it.first === owner }.second
                    owner.position.setSize(old.width, old.height)
                    owner.position.setLocation(old.x, old.y)
                    GameAccess.invoke(owner.position, "recompute")
                })
        }
        // The same call serves both directions, so rows are rebuilt against whichever column edges
        // are current when it runs.
        result += ProductionWidthMutation.Step(
            "rows",
            { GameAccess.invoke(browser, "tagsChanged", tags) },
            { GameAccess.invoke(browser, "tagsChanged", tags) })
        result += ProductionWidthMutation.Step(
            "content",
            { NativeTableAdapter.resizeContentWidth(table, before, after) },
            { NativeTableAdapter.resetContentWidth(table) })
        return result
    }

    private fun submit(restoring: Boolean) {
        // The plan was captured against this browser; if the table has been moved to another
        // parent, nothing is changed.
        if (table.parent !== browser) error("width_table_host_changed")
        // Scroll is saved before any step and put back in finally, on success and on failure
        // alike.
        val scroll = NativeTableAdapter.saveScroll(table)
        try {
            if (restoring) ProductionWidthMutation.restore(steps())
            else ProductionWidthMutation.apply(steps())
        } catch (error: Throwable) {
            diagnose(if (restoring) "restore" else "resize", "failure", error.message)
            if (!restoring) {
                // A suppressed exception on the resize error is treated as the rollback failure;
                // with none, the rollback is logged as a success.
                val rollback = error.suppressed.firstOrNull()
                diagnose("rollback", if (error.suppressed.isEmpty()) "success" else "failure", rollback?.message)
            }
            // Rethrown after logging so the caller still sees the failure.
            throw error
        } finally {
            NativeTableAdapter.restoreScroll(scroll)
        }
        diagnose(if (restoring) "restore" else "resize", "success")
    }

    private fun diagnose(phase: String, status: String, reason: String? = null) {
        var x = 0f
        val columnDiagnostics = columns.mapIndexed { index, _ ->
            val left = x
            x += targets[index] + gap
            // Only the resize phase expects the new layout; restore and rollback diagnostics
            // expect the original edges.
            val plannedLeft = if (phase == "resize") left else values[index][0]
            val plannedRight = if (phase == "resize") left + targets[index] else values[index][1]
            // Reads are wrapped so a failing or non-numeric field yields null and makes
            // matchesPlan false instead of throwing.
            val actualLeft = runCatching { fields[index][0].get(columns[index]) as? Number }.getOrNull()?.toFloat()
            val actualRight = runCatching { fields[index][1].get(columns[index]) as? Number }.getOrNull()?.toFloat()
            mapOf(
                "index" to index,
                "originalLeft" to values[index][0],
                "originalRight" to values[index][1],
                "targetWidth" to targets[index],
                "plannedLeft" to plannedLeft,
                "plannedRight" to plannedRight,
                "actualLeft" to actualLeft,
                "actualRight" to actualRight,
                "buttonWidth" to buttons[index].width,
                "buttonLeft" to buttons[index].left,
                "headerLeft" to header.left,
                "matchesPlan" to (
                    actualLeft != null &&
                        actualRight != null &&
                        abs(actualLeft - plannedLeft) < 0.1f &&
                        abs(actualRight - plannedRight) < 0.1f &&
                        abs(buttons[index].width - (plannedRight - plannedLeft)) < 0.1f &&
                        abs(buttons[index].left - header.left - plannedLeft) < 0.1f
                    )
            )
        }
        RFDebugLog.diagnostic(
            "production_order_ui",
            "production",
            RFDebugLog.lifecycle(browser, "production-ui"),
            "table_width",
            phase,
            status,
            reason,
            mapOf("before" to before, "target" to after, "actualTableWidth" to table.width,
                "actualHeaderWidth" to header.width, "columns" to columnDiagnostics))
    }

    companion object {
        /**
         * Only tables of 4 or 5 columns have a known minimum width; any other count returns null,
         * which prepare turns into an error.
         */
        fun minimum(count: Int): Float? = when (count) {
            4 -> 480f
            5 -> 540f
            else -> null
        }

        fun prepare(browser: UIPanelAPI, table: UIPanelAPI, tags: Any, width: Float): ProductionOrderTableWidth? {
            // Only narrowing is planned: a requested width within 0.1 of the current one, or
            // wider, returns null.
            if (width >= table.width - 0.1f) return null
            val header = NativeTableAdapter.header(table) as? UIComponentAPI
                ?: error("width_header_missing")
            val columns = NativeTableAdapter.columns(table)
            val minimum = minimum(columns.size) ?: error("width_columns_unknown")
            if (width < minimum) error("width_table_minimum")
            // Each column must expose exactly two float fields, and sorting by value puts the left
            // edge first, as steps and diagnose assume.
            val fields = columns.map { column ->
                GameAccess.getFieldsMatching(column, null, Float::class.javaPrimitiveType, null, false)
                    .also { if (it.size != 2) error("width_column_fields_unknown") }
                    .sortedBy { (it.get(column) as Number).toFloat() }
            }
            val values = columns.mapIndexed { index, _ -> fields[index].map { (it.get(columns[index]) as Number).toFloat() } }
            // Each column's button is the single component field whose parent is the header.
            val buttons = columns.map { column ->
                GameAccess.getFieldsMatching(column, null, null, UIComponentAPI::class.java, true)
                    .mapNotNull { it.get(column) as? UIComponentAPI }
                    .singleOrNull { it.parent === header } ?: error("width_column_button_missing")
            }
            // Spacing between columns, taken from the first column's right edge to the second's left edge.
            val gap = if (columns.size > 1) values[1][0] - values[0][1] else 0f
            // A negative, non-finite or over-20 spacing means the fields were not read as
            // expected, so no plan is built.
            if (!gap.isFinite() || gap !in 0f..20f) error("width_column_gap_unknown")
            val originals = FloatArray(columns.size) { values[it][1] - values[it][0] }
            if (!originals.all { it.isFinite() && it > 0f }) error("width_column_range_unknown")
            // Per-column floors: the first column gets 180, the last 80, any in between 60.
            val mins = FloatArray(columns.size) { index -> when (index) {
                0 -> 180f
                columns.lastIndex -> 80f
                else -> 60f
            } }
            // The header shrinks by as much as the table; with header 600, table 620, width 540,
            // gap 4 and five columns, 600 - 80 - 16 = 504, above the floor sum of 440.
            val available = header.width - (table.width - width) - gap * (columns.size - 1)
            if (available < mins.sum()) error("width_column_budget")
            // Each column's share is its original width over the total, so columns keep their
            // relative proportions above their floors.
            val profile = HullModColumnProfile(FloatArray(originals.size) { originals[it] / originals.sum() }, mins)
            val targets = HullModTableColumns.allocate(available, profile)
            // distinct keeps one rectangle per component, so the single lookups in the undo
            // actions find exactly one entry.
            val changed = (listOf(table, header) + buttons).distinct().map {
                it to LayoutRect(it.left, it.bottom, it.width, it.height)
            }
            return ProductionOrderTableWidth(browser, table, tags, table.width, width,
                header, columns, fields, buttons, changed, values, targets, gap)
        }
    }
}
