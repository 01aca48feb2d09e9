/*
 * Resizes the game's picker dialog to match a PickerLayoutPlan, and can undo the change. A Frame
 * holds the dialog, its inner panel, the result list, the filters and the original child order,
 * together with the sizes captured when the Frame was built. The projected* methods compute target
 * rectangles without touching the UI. prepareLayout snapshots the current geometry, opacity,
 * dialog fields and list item widths, then returns a UiPreparedChange. Its apply writes the plan
 * through applyNativeGeometry and expandSize, and its rollback writes the snapshot back.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.util.IdentityHashMap
import java.util.WeakHashMap
import calvavo.game.ui.GameAccess
import calvavo.game.ui.bottom
import calvavo.game.ui.childrenCopy
import calvavo.game.ui.height
import calvavo.game.ui.left
import calvavo.game.ui.parent
import calvavo.game.ui.top
import calvavo.game.ui.width
import calvavo.geometry.LayoutRect
import calvavo.ui.controls.UiPreparedChange
import calvavo.ui.layout.PickerChromeLayout
import calvavo.ui.layout.PickerLayoutPlan
import calvavo.ui.layout.PickerSlot

/**
 * Native picker layout writer: projects, applies and prepares reversible
 * layout changes on the game's picker dialog.
 */
object NativePicker {
    /**
     * First-seen dimensions of each dialog, recorded once per dialog. Because the map holds its
     * keys weakly, an entry can be dropped once nothing else references its dialog.
     */
    private val baselines = WeakHashMap<UIPanelAPI, Dimensions>()

    /**
     * The Float parameters are sizes captured when the Frame was built. Every projection and
     * resize measures its extra width from them, not from the dialog's current size.
     */
    class Frame(
        private val dialog: UIPanelAPI, private val inner: UIPanelAPI,
        private val list: UIComponentAPI, private val filters: UIComponentAPI,
        private val original: List<UIComponentAPI>, private val headerWidths: IdentityHashMap<UIComponentAPI, Float>,
        private val nativeHolo: UIComponentAPI?, private val holoWidth: Float?,
        private val width: Float, private val height: Float, private val innerWidth: Float, private val innerHeight: Float,
        private val listWidth: Float, private val filterLeft: Float,
        private val heightField: GameAccess.FieldSlot?, private val widthField: GameAccess.FieldSlot?
    ) {
        internal fun projectedInnerBounds(plan: PickerLayoutPlan): LayoutRect {
            val requiredExtra = PickerChromeLayout.requiredExtraWidth(
                plan.chrome.fullWidth,
                listWidth,
                filterLeft,
                innerWidth,
            )
            // The chrome height (dialog height minus inner height) is kept fixed. For example,
            // with a plan height of 500, a dialog of 600 and an inner panel of 560, the 40 of
            // chrome leaves 460. Both the input and the result are clamped to at least 1.
            val projectedHeight = (plan.dialogHeight.coerceAtLeast(1f) - (height - innerHeight)).coerceAtLeast(1f)
            // The rectangle's y is the inner panel's top minus its new height, so the panel keeps
            // its top edge and grows or shrinks downward.
            return LayoutRect(inner.left, inner.top - projectedHeight, innerWidth + requiredExtra, projectedHeight)
        }

        internal fun projectedHeaderBounds(plan: PickerLayoutPlan, item: UIComponentAPI): LayoutRect {
            val requiredExtra = PickerChromeLayout.requiredExtraWidth(
                plan.chrome.fullWidth,
                listWidth,
                filterLeft,
                innerWidth,
            )
            val listIndex = original.indexOf(list)
            // An item is widened only if it comes before the list in the original order, is not
            // the filters, and had a recorded width over 100. If the list is absent, take(0)
            // leaves no candidates.
            val resized = original.take(listIndex.coerceAtLeast(0)).any { it === item } &&
                item !== filters &&
                checkNotNull(headerWidths[item]) > 100f
            // For example, with a dialog width of 800, an extra width of 100 and a header of 780,
            // the result is min(900, 880) = 880. A header of 90 keeps its current width.
            val targetWidth =
                if (resized) {
                    (width + requiredExtra).coerceAtMost(checkNotNull(headerWidths[item]) + requiredExtra)
                } else {
                    item.width
                }
            return LayoutRect(item.left, item.bottom, targetWidth, item.height)
        }

        internal fun prepareLayout(
            plan: PickerLayoutPlan,
            columns: Int,
            placeOnScreen: Boolean = false,
        ): UiPreparedChange {
            data class Projection(val component: UIComponentAPI, val width: Float, val height: Float,
                val left: Float, val top: Float, val snapshot: Any?)

            // Records size and parent-relative offset; positions that can be restored wholesale also get a clone.
            fun snapshot(component: UIComponentAPI, parent: UIComponentAPI?): Projection {
                val width = component.width
                val height = component.height
                val left = component.left - (parent?.left ?: 0f)
                val top = (parent?.top ?: 0f) - component.top
                /**
                 * A position counts as restorable when it has a one-argument set method that
                 * accepts its own type. For such positions a clone is taken, and a null clone
                 * fails with the message below.
                 */
                val restorable = GameAccess.getMethodsMatching(component.position, "set", 1)
                    .any { it.types.single().isInstance(component.position) }
                val positionSnapshot = if (restorable) {
                    checkNotNull(GameAccess.invoke(component.position, "clone")) {
                        "picker_position_snapshot_unavailable"
                    }
                } else {
                    null
                }
                return Projection(component, width, height, left, top, positionSnapshot)
            }

            // Snapshot offsets are taken relative to the parent that each component is later
            // re-placed in: the dialog's own parent, the dialog for the inner panel, and the inner
            // panel for the original children.
            val components = listOf(snapshot(dialog, dialog.parent), snapshot(inner, dialog)) +
                original.map { snapshot(it, inner) }
            val allComponents = components + listOfNotNull(nativeHolo?.let { snapshot(it, it.parent) })
            // Collects the filters, their descendants up to depth 6, and each descendant's direct
            // children. distinct() then keeps a single recorded opacity per component.
            val filterComponents = listOf(filters) + ((filters as? UIPanelAPI)
                ?.descendants(6)
                ?.flatMap { listOf(it) + it.childrenCopy }
                ?: emptyList())
            val filterOpacity = filterComponents.distinct().map { it to it.opacity }
            val originalWidth = widthField?.get(dialog)
            val originalHeight = heightField?.get(dialog)
            val originalNativeColumns = (GameAccess.invoke(list, "getColumns") as Number).toInt()
            val originalNativeItemWidth = (GameAccess.invoke(list, "getItemWidth") as Number).toFloat()
            // When the session has a page, a scroller must exist. Preparation fails here, before
            // any change is made, if it does not.
            val preserveScroll = PickerIntegration.session(dialog).page != null
            val scroller = if (preserveScroll) {
                checkNotNull(GameAccess.invoke(list, "getScroller")) {
                    "presentation_scroll_unavailable"
                }
            } else {
                null
            }

            val rows = (GameAccess.invoke(list, "getItems") as Collection<*>).filterNotNull()
            // Only rows that are UI components have their widths recorded and restored.
            val itemWidths = rows.filterIsInstance<UIComponentAPI>().map { it to it.width }

            val listBounds = plan.bounds(PickerSlot.RESULT_LIST)

            val pad = GameAccess.invoke(list, "getItemPad") as Number
            // Columns share the list width after the gaps between them are removed. For example, a
            // width of 600, a pad of 10 and 3 columns give (600 - 20) / 3 ≈ 193.3, with a floor of
            // 1.
            val itemWidth = ((listBounds.width - pad.toFloat() * (columns - 1)) / columns)
                .coerceAtLeast(1f)
            return object : UiPreparedChange {
                // The two flags allow at most one apply, never an apply after a rollback, and at
                // most one rollback.
                private var applied = false
                private var rollbackApplied = false

                override fun apply() {
                    check(!applied && !rollbackApplied) { "picker_layout_change_state_invalid" }
                    applyLayoutPlan(plan)
                    applied = true
                }

                override fun rollback() {
                    // Rollback is allowed even if apply never ran. It restores whatever was
                    // snapshotted.
                    check(!rollbackApplied) { "picker_layout_change_state_invalid" }
                    val errors = mutableListOf<String>()

                    // Runs one restore step, recording a failure instead of aborting the rollback.
                    fun attempt(label: String, block: () -> Unit) {
                        runCatching(block).exceptionOrNull()?.let {
                            errors += label + ':' + it.javaClass.simpleName
                        }
                    }

                    allComponents.forEach { projection ->
                        attempt("position") {
                            // Size is restored before the parent-relative top-left offset, for
                            // every snapshotted component including the native holo.
                            projection.component.position.setSize(projection.width, projection.height)
                        }
                        attempt("parent_position") {
                            projection.component.position.inTL(projection.left, projection.top)
                        }
                    }

                    attempt("filter_opacity") {
                        filterOpacity.forEach { (component, opacity) ->
                            component.opacity = opacity
                        }
                    }
                    attempt("dialog_width") {
                        originalWidth?.let { widthField!!.set(dialog, it) }
                    }
                    attempt("dialog_height") {
                        originalHeight?.let { heightField!!.set(dialog, it) }
                    }
                    attempt("item_widths") {
                        itemWidths.forEach { (component, width) ->
                            component.position.setSize(width, component.height)
                        }
                    }
                    // Recomputing the list runs last, so it sees the restored item widths and list
                    // size.
                    attempt("layout_recalculate") {
                        recomputeListLayout(list)
                    }
                    // The flag is set before the error check, so a partial rollback cannot be
                    // retried.
                    rollbackApplied = true
                    // The failure message lists each failed step label with its exception class,
                    // plus the counts of components, filters and rows involved.
                    check(errors.isEmpty()) {
                        "picker_layout_rollback_partial:" + errors + ":components=" + allComponents.size +
                            ":filters=" + filterOpacity.size + ":rows=" + rows.size
                    }
                }
            }
        }

        // Converts the plan into an extra dialog width and a list rectangle, then hands the actual
        // writing to applyNativeGeometry.
        private fun applyLayoutPlan(plan: PickerLayoutPlan) {
            val listBounds = plan.bounds(PickerSlot.RESULT_LIST)
            val requiredExtra = PickerChromeLayout.requiredExtraWidth(
                plan.chrome.fullWidth,
                listWidth,
                filterLeft,
                innerWidth,
            )
            applyNativeGeometry(requiredExtra, plan.dialogHeight, listBounds)
        }

        internal fun applyNativeGeometry(extraWidth: Float, newHeight: Float, listBounds: LayoutRect) {
            // Records the dialog's original dimensions once, resizes it, then pins the
            // list and every component after it to the list bounds.
            if (!baselines.containsKey(dialog) && canResize()) {
                baselines[dialog] = Dimensions(width, height, innerWidth, innerHeight, widthField!!, heightField!!)
            }
            // The list is sized first and its layout recomputed before it is moved. Every
            // component after the list in the original order is then placed at the same top-left
            // as the list.
            expandSize(extraWidth, newHeight)
            list.position.setSize(listBounds.width, listBounds.height)
            recomputeListLayout(list)
            list.position.inTL(listBounds.x, listBounds.y)
            val listIndex = original.indexOf(list)
            if (listIndex >= 0) {
                original.drop(listIndex + 1).forEach { it.position.inTL(listBounds.x, listBounds.y) }
            }
        }

        fun expandSize(extraWidth: Float, newHeight: Float) {
            val dialogWidth = width + extraWidth
            val dialogHeight = newHeight.coerceAtLeast(1f)
            // Nothing is written when the dialog already has the target size.
            if (dialog.width == dialogWidth && dialog.height == dialogHeight) {
                return
            }
            // The dialog's width and height fields are written alongside its position size,
            // whenever those fields are present.
            widthField?.set(dialog, dialogWidth)
            heightField?.set(dialog, dialogHeight)
            dialog.position.setSize(dialogWidth, dialogHeight)
            // The inner panel grows by the same extra width. Its height keeps the original chrome
            // difference, clamped to at least 1.
            inner.position.setSize(innerWidth + extraWidth,
                (dialogHeight - (height - innerHeight)).coerceAtLeast(1f))
            val orderedChildren = inner.childrenCopy
            val listIndex = orderedChildren.indexOf(list)
            if (listIndex >= 0) {
                // This uses the inner panel's current child order, not the saved order. Headers
                // with a recorded width over 100 get min(dialog width, recorded width + extra).
                // Headers without a recorded width count as 0 and are skipped.
                orderedChildren.take(listIndex).filter { it !== filters }.forEach { header ->
                    if ((headerWidths[header] ?: 0f) > 100f) {
                        header.position.setSize(dialogWidth.coerceAtMost(
                            checkNotNull(headerWidths[header]) + extraWidth), header.height)
                    }
                }
            }
            nativeHolo?.let {
                // The holo must still be the object the dialog returns from getHolo; otherwise
                // this check throws. It is resized to its recorded width plus the extra width, at
                // the full dialog height.
                check(GameAccess.invoke(dialog, "getHolo") === it) { "picker_native_holo_identity_changed" }
                it.position.setSize(checkNotNull(holoWidth) + extraWidth, dialogHeight)
            }
        }

    }
}
