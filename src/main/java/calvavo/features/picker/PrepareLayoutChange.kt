/*
 * Applies a prepared picker layout to the game's native list dialog and undoes it later. commit
 * saves the list's scroll position and checks that the dialog still owns the same list with the
 * same rows in the same identity order. It then sets the columns, hides the native filters,
 * applies the layout plan and card widths, and can move the dialog on screen. Afterwards it checks
 * the resulting sizes and position and checks ownership again. close puts each change back from
 * values captured at construction. Both methods restore the saved scroll state even when a step
 * fails.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIComponentAPI
import kotlin.math.abs
import kotlin.math.roundToInt
import calvavo.diagnostics.ui.PickerDiagnostics
import calvavo.game.ui.GameAccess
import calvavo.game.ui.NativeTableAdapter
import calvavo.game.ui.bottom
import calvavo.game.ui.childrenCopy
import calvavo.game.ui.height
import calvavo.game.ui.left
import calvavo.game.ui.top
import calvavo.game.ui.width
import calvavo.geometry.LayoutRect
import calvavo.ui.controls.UiPreparedChange
import calvavo.ui.layout.PickerLayoutPlan

/**
 * The old* values, nativeWidth, nativeHeight, surfaces, filterOpacities and rowWidths are the
 * state from before commit, and close uses them to restore the dialog; a null nativeWidth or
 * nativeHeight leaves that dialog field untouched.
 */
internal class PrepareLayoutChange(
    private val scroll: Any?,
    private val outer: NativePicker.Frame,
    private val rows: List<Any?>,
    private val columns: Int,
    private val frame: NativePicker.Frame,
    private val plan: PickerLayoutPlan,
    private val itemWidth: Float,
    private val placeOnScreen: Boolean,
    private val bounds: LayoutRect,
    private val surfaces: List<PrepareLayoutProjection>,
    private val filterOpacities: List<Pair<UIComponentAPI, Float>>,
    private val rowWidths: List<Pair<UIComponentAPI, Float>>,
    private val nativeWidth: Any?,
    private val nativeHeight: Any?,
    private val oldColumns: Int,
    private val oldItemWidth: Float
) : UiPreparedChange {
    /**
     * Turns true only once commit has passed its entry checks and may have changed the dialog.
     * close does nothing while it is false. If commit fails before that point, it can be called
     * again.
     */
    private var attempted = false
    /**
     * Set only after saveVerticalScrollState returns, so no restore call runs without a matching
     * save.
     */
    private var scrollSaved = false

    override fun commit() {
        check(!attempted) { "picker_native_projection_already_attempted" }
        var failure: Throwable? = null
        try {
            if (scroll != null) {
                GameAccess.invoke(scroll, "saveVerticalScrollState")
                scrollSaved = true
            }
            // Checked before any change, so failing here leaves attempted false and makes close a
            // no-op.
            check(
                NativePicker.ownsCurrentList(outer.dialog, outer.list) &&
                    outer.inner.childrenCopy.any { it === outer.filters }
            ) {
                "picker_native_projection_owner_changed"
            }
            val items = GameAccess.invoke(outer.list, "getItems") as Collection<*>
            // Stops the commit if the list's items were replaced or reordered since the rows were
            // captured.
            check(NativeTableAdapter.sameIdentityOrder(rows, items.filterNotNull())) {
                "picker_native_projection_rows_changed"
            }
            // Set before the first change, so close can still undo a commit that fails part way
            // through.
            attempted = true
            PickerDiagnostics.presentationGeometry(outer.dialog, outer.list, "before_presentation")
            NativePicker.setListColumns(outer.list, columns)
            outer.filters.position.setSize(0f, 0f)
            NativePicker.hideNativeFilters(outer.filters)
            frame.applyLayoutPlan(plan)
            NativePicker.resizeRetainedCards(outer.list, itemWidth)
            if (placeOnScreen) {
                NativePicker.positionOnScreen(
                    outer.dialog,
                    GameAccess.getMethodsMatching(outer.dialog, "getWingIndex", 0).isNotEmpty()
                )
            }
            val size = frame.projectedInnerBounds(plan)
            // Exact float equality: the inner panel must have the size the plan projects, and the
            // list must have the size of bounds.
            check(
                outer.inner.width == size.width &&
                    outer.inner.height == size.height &&
                    outer.list.width == bounds.width &&
                    outer.list.height == bounds.height
            ) { "picker_native_projection_size_unresolved" }
            val expectedX = outer.inner.left + bounds.x
            // Offsets in bounds run down from the inner panel's top edge. For example, a top of
            // 800, y 40 and height 300 give an expected bottom of 800 - 300 - 40 = 460.
            val expectedY = outer.inner.top - bounds.height - bounds.y
            // The tolerance adds one ulp for each operand, which covers the roundoff from the
            // addition and the comparison.
            val xPrecision = Math.ulp(outer.inner.left) + Math.ulp(bounds.x) + Math.ulp(outer.list.left)
            val yPrecision = Math.ulp(outer.inner.top) + Math.ulp(bounds.height) +
                Math.ulp(bounds.y) + Math.ulp(outer.list.bottom)
            check(
                matches(outer.list.left, expectedX, xPrecision) &&
                    matches(outer.list.bottom, expectedY, yPrecision)
            ) { "picker_native_projection_position_unresolved" }
            // Checked again because the layout calls above may have replaced the dialog's list or
            // its items.
            check(
                NativePicker.ownsCurrentList(outer.dialog, outer.list) &&
                    NativeTableAdapter.sameIdentityOrder(
                        rows,
                        (GameAccess.invoke(outer.list, "getItems") as Collection<*>).filterNotNull()
                    )
            ) {
                "picker_native_projection_owner_changed"
            }
            PickerDiagnostics.presentationGeometry(outer.dialog, outer.list, "after_layout")
        } catch (error: Throwable) {
            // Kept so that the finally block can tell whether a scroll-restore error is the only
            // failure.
            failure = error
            PickerDiagnostics.presentationGeometry(outer.dialog, outer.list, "projection_failed", error)
            throw error
        } finally {
            if (scrollSaved) {
                try {
                    GameAccess.invoke(scroll!!, "restoreVerticalScrollState")
                    PickerDiagnostics.presentationGeometry(outer.dialog, outer.list, "after_scroll_restore")
                } catch (error: Throwable) {
                    PickerDiagnostics.presentationGeometry(outer.dialog, outer.list, "scroll_restore_failed", error)
                    // When the commit itself succeeded, the restore error is thrown. Otherwise it
                    // is attached to the original error, which is the one that propagates.
                    if (failure == null) {
                        throw error
                    }
                    if (failure !== error) {
                        failure.addSuppressed(error)
                    }
                }
            }
        }
    }

    override fun close() {
        if (!attempted) {
            return
        }
        var failure: Throwable? = null
        // Runs every restore step; the first failure is kept and later ones are attached to it.
        fun attempt(block: () -> Unit) {
            try {
                block()
            } catch (error: Throwable) {
                if (failure == null) {
                    failure = error
                } else if (failure !== error) {
                    failure!!.addSuppressed(error)
                }
            }
        }

        attempt {
            // The field is read only when a saved value exists for it.
            nativeWidth?.let { outer.widthField!!.set(outer.dialog, it) }
            nativeHeight?.let { outer.heightField!!.set(outer.dialog, it) }
        }
        surfaces.forEach { surface -> attempt { surface.restore() } }
        filterOpacities.forEach { (component, opacity) ->
            attempt { component.opacity = opacity }
        }
        attempt {
            NativePicker.setListColumns(outer.list, oldColumns)
            GameAccess.invoke(outer.list, "setItemWidth", oldItemWidth)
        }
        attempt { GameAccess.invoke(outer.list, "collapseEmptySlots", true) }
        rowWidths.forEach { (row, width) -> attempt { NativePicker.applyCardWidth(row, width) } }
        attempt { NativePicker.recomputeListLayout(outer.list) }
        if (scrollSaved) {
            attempt { GameAccess.invoke(scroll!!, "restoreVerticalScrollState") }
        }
        // The entry is removed even when restore steps failed, before any error is thrown.
        NativePicker.committedLayouts.remove(outer.list)
        failure?.let { throw it }
        // Reset only when every step succeeded, so after a failure close can be called again to
        // retry the whole restore.
        attempted = false
    }

    // Accepts the exact position or the position rounded to a whole pixel, within float roundoff.
    private fun matches(actual: Float, expected: Float, precision: Float): Boolean =
        abs(actual - expected) <= precision ||
            abs(actual - expected.roundToInt()) <= precision
}

/**
 * One component's size and parent-relative top-left offset from before commit, plus a clone of its
 * position when the position can be restored wholesale through its one-argument set.
 */
internal class PrepareLayoutProjection(
    val component: UIComponentAPI,
    val width: Float,
    val height: Float,
    val left: Float,
    val top: Float,
    val snapshot: Any?,
) {
    // Size first, then the top-left offset; a position clone, when taken, is written back last.
    fun restore() {
        component.position.setSize(width, height)
        component.position.inTL(left, top)
        snapshot?.let { GameAccess.invoke(component.position, "set", it) }
    }
}
