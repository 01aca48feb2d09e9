/*
 * Reorders and resizes the rows of the game's native picker list through reflective GameAccess
 * calls, and refreshes or places picker dialogs. reorder and resizeRetainedCards follow the same
 * path: they compare the cached CommittedListLayout and the live rows against the request, and
 * return early on a match. Otherwise they drop the cache entry and change the list inside a
 * NativePositionBatch over the parent, list and scroller positions. They then check the result and
 * cache the layout again, so an entry exists only after a verified commit.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.util.ArrayDeque
import java.util.IdentityHashMap
import java.util.WeakHashMap
import calvavo.diagnostics.ui.UiPerformance
import calvavo.game.ui.DialogHorizontalPlacement
import calvavo.game.ui.DialogViewportContext
import calvavo.game.ui.GameAccess
import calvavo.game.ui.NativePositionBatch
import calvavo.game.ui.NativeTableAdapter
import calvavo.game.ui.height
import calvavo.game.ui.parent
import calvavo.game.ui.width
import calvavo.ui.layout.ResponsiveMetrics

object NativePicker {
    // Last layout verified for each native list, so an unchanged request can be skipped.
    private val committedLayouts = WeakHashMap<UIComponentAPI, CommittedListLayout>()

    fun <T> reorder(
        list: UIComponentAPI,
        original: List<Entry<T>>,
        ordered: List<T>,
        itemWidth: Float? = null,
    ) {
        // A null width leaves the list's item width alone, while NaN, infinite or sub-1 widths are
        // rejected before anything is touched.
        require(itemWidth == null || itemWidth.isFinite() && itemWidth >= 1f) {
            "picker_item_width_invalid"
        }
        // Components grouped by the identity of their spec; rows without a spec stay at the end.
        val buckets = IdentityHashMap<Any, ArrayDeque<Any>>()
        // Each spec's bucket keeps its components in original order, so duplicate specs are
        // consumed first-in, first-out.
        original.forEach { entry -> entry.spec?.let { buckets.getOrPut(it) { ArrayDeque() }.add(entry.component) } }
        // Example: original [A1(a), B1(b), A2(a), X(null)] with ordered [a, a, c] gives desired
        // [A1, A2]; c has no bucket, and B1 is dropped because b is never requested.
        val desired = ordered.mapNotNull { spec -> buckets[spec]?.pollFirst() }
        val displayed = desired + original.filter { it.spec == null }.map { it.component }
        val columns = GameAccess.invoke(list, "getColumns") as Number
        val layout = CommittedListLayout(itemWidth, columns.toInt())
        val actual = (GameAccess.invoke(list, "getItems") as? Collection<*>)?.filterNotNull().orEmpty()
        // Skipping needs all four to hold: the same cached width and columns, the same row
        // identities in order, every card at the width, and the list's own item width equal.
        if (committedLayouts[list] == layout &&
            NativeTableAdapter.sameIdentityOrder(actual, displayed) &&
            cardWidthsMatch(actual, itemWidth) &&
            (itemWidth == null ||
                ((GameAccess.invoke(list, "getItemWidth") as Number).toFloat() == itemWidth))
        ) return
        // Removing first means a failed check below leaves no cache entry, so the next call cannot
        // wrongly skip.
        committedLayouts.remove(list)
        itemWidth?.let { GameAccess.invoke(list, "setItemWidth", it) }

        NativePositionBatch.run(
            listOfNotNull(
                runCatching { list.parent?.position }.getOrNull(),
                list.position,
                runCatching { GameAccess.invoke(list, "getScroller") }.getOrNull().let { it as? UIComponentAPI }?.position,
            ),
        ) {
            // The items collection is refilled in place; if getItems is not a MutableList nothing
            // changes and the commit check below throws.
            @Suppress("UNCHECKED_CAST")
            (GameAccess.invoke(list, "getItems") as? MutableList<Any?>)?.let { items ->
                items.clear()
                items.addAll(displayed)
            }
            // Rows are positioned by the list first, then each card is resized to the requested
            // width while keeping its height.
            GameAccess.invoke(list, "repositionItems")
            (GameAccess.invoke(list, "getItems") as? Collection<*>)?.filterNotNull().orEmpty()
                .forEach { applyCardWidth(it, itemWidth) }
        }
        // The layout is recomputed after the batch completes, before the committed rows are read
        // back.
        recomputeListLayout(list)
        val committed = (GameAccess.invoke(list, "getItems") as? Collection<*>)?.filterNotNull().orEmpty()
        val geometryMatches = NativeTableAdapter.sameIdentityOrder(committed, displayed) &&
            cardWidthsMatch(committed, itemWidth) &&
            (GameAccess.invoke(list, "getColumns") as Number).toInt() == layout.columns
        // On mismatch this throws IllegalStateException and the layout stays uncached.
        check(geometryMatches) { "picker_native_commit_unresolved" }
        if (itemWidth != null) {
            check((GameAccess.invoke(list, "getItemWidth") as Number).toFloat() == itemWidth) {
                "picker_item_width_unresolved"
            }
        }
        committedLayouts[list] = layout
    }

    private fun cardWidthsMatch(rows: List<Any>, width: Float?): Boolean =
        width == null || rows.filterIsInstance<UIComponentAPI>().all { it.width == width }

    private fun applyCardWidth(row: Any?, width: Float?) {
        if (width != null && row is UIComponentAPI) {
            // setSize is called only when the width differs, and the check throws if the component
            // did not take it.
            if (row.width != width) row.position.setSize(width, row.height)
            check(row.width == width) { "picker_card_width_unresolved" }
        }
    }

    fun resizeRetainedCards(list: UIComponentAPI, itemWidth: Float) {
        require(itemWidth.isFinite() && itemWidth >= 1f) { "picker_item_width_invalid" }
        // Unlike reorder, this casts getItems directly, so a non-collection result throws a
        // ClassCastException.
        val rows = (GameAccess.invoke(list, "getItems") as Collection<*>).filterNotNull()
        val layout = CommittedListLayout(itemWidth, (GameAccess.invoke(list, "getColumns") as Number).toInt())
        if (committedLayouts[list] == layout &&
            (GameAccess.invoke(list, "getItemWidth") as Number).toFloat() == itemWidth &&
            cardWidthsMatch(rows, itemWidth)
        ) return
        committedLayouts.remove(list)
        NativePositionBatch.run(
            listOfNotNull(
                runCatching { list.parent?.position }.getOrNull(),
                list.position,
                runCatching { GameAccess.invoke(list, "getScroller") }.getOrNull().let { it as? UIComponentAPI }?.position,
            ),
        ) {
            GameAccess.invoke(list, "setItemWidth", itemWidth)
            GameAccess.invoke(list, "repositionItems")
            rows.forEach { applyCardWidth(it, itemWidth) }
        }
        val actual = (GameAccess.invoke(list, "getItems") as Collection<*>).filterNotNull()
        // The row identities must come back in the same order, so resizing may not reorder or
        // replace any rows.
        check(
            NativeTableAdapter.sameIdentityOrder(rows, actual) &&
                cardWidthsMatch(actual, itemWidth) &&
                (GameAccess.invoke(list, "getItemWidth") as Number).toFloat() == itemWidth &&
                (GameAccess.invoke(list, "getColumns") as Number).toInt() == layout.columns,
        ) { "picker_retained_geometry_unresolved" }
        committedLayouts[list] = layout
    }

    fun recomputeListLayout(list: UIComponentAPI) {
        // The parent is recomputed before the list, and any failure in either call is swallowed.
        runCatching { list.parent }.getOrNull()?.let { parent ->
            runCatching { GameAccess.invoke(parent.position, "recompute") }
        }
        runCatching { GameAccess.invoke(list.position, "recompute") }
    }

    fun filtersChanged(dialog: UIPanelAPI, kind: String = "picker") {
        // Called before both measured blocks.
        PickerIntegration.beginNativeResults(dialog)
        UiPerformance.measure(dialog, kind, UiPerformance.Operation.PICKER_NATIVE_GEOMETRY) {
            // Recreates the items, resets the scroll, rebuilds the outer elements and refreshes
            // the left side, all timed as the native geometry operation.
            GameAccess.invoke(dialog, "safeRecreateItems")
            GameAccess.invoke(dialog, "resetScrollerScroll")
            GameAccess.invoke(dialog, "recreateOuterElements")
            PickerIntegration.refreshLeft(dialog)
        }
        UiPerformance.measure(dialog, kind, UiPerformance.Operation.PICKER_NATIVE_NOTIFY) {
            // Timed separately as the notify operation, after the geometry work is done.
            GameAccess.invoke(dialog, "notifyDialogDismssed")
        }
    }

    fun positionOnScreen(dialog: UIPanelAPI, toLeft: Boolean = false) {
        // While compare mode holds the dialog's position, or no viewport resolves, the dialog is
        // left where it is.
        if (nativeComparisonOwnsPosition(dialog)) return
        val viewport = DialogViewportContext.resolve(dialog) ?: return
        val responsive = ResponsiveMetrics.forScreen(viewport.width, viewport.height)
        viewport.place(
            dialog,
            if (toLeft) DialogHorizontalPlacement.LEFT else DialogHorizontalPlacement.RIGHT,
            responsive.padding,
        )
    }

    /**
     * True only when exactly one zero-argument isCompareMode method exists and exactly one
     * matching boolean "shifted" field reads true; missing or ambiguous matches give false.
     */
    internal fun nativeComparisonOwnsPosition(dialog: UIPanelAPI): Boolean =
        GameAccess.getMethodsMatching(dialog, "isCompareMode", 0).size == 1 &&
            GameAccess.getFieldsMatching(dialog, "shifted", java.lang.Boolean.TYPE, null, true)
                .singleOrNull()
                ?.get(dialog) == true
}
