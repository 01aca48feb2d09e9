/*
 * Captures a native picker dialog as it was before it was changed, so that the changes can later
 * be undone, and tracks the width of the native comparison tooltip. The weak maps hold per-dialog
 * and per-list state, so entries disappear once the panels are collected, and rollback clears them
 * explicitly. A Frame reads the sizes, list items, columns and component snapshots when it is
 * built. preflight is meant to run before anything is changed, retainGeometryRecovery optionally
 * narrows what will be restored, and rollbackAttachment puts the captured state back one step at a
 * time.
 */
package calvavo.features.picker

import com.fs.starfarer.api.loading.WeaponSpecAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap
import kotlin.math.abs
import calvavo.game.ui.DialogViewportContext
import calvavo.game.ui.GameAccess
import calvavo.ui.input.CtrlState

object NativePicker {
    /**
     * Frame reads this with getValue, so an entry for the dialog must exist before a Frame is
     * built, or construction throws.
     */
    internal val baselines = WeakHashMap<UIPanelAPI, Dimensions>()
    internal val laidOutList = WeakHashMap<UIPanelAPI, WeakReference<UIComponentAPI>>()
    internal val committedLayouts = WeakHashMap<UIComponentAPI, CommittedListLayout>()

    class Frame(
        val dialog: UIPanelAPI,
        val inner: UIPanelAPI,
        val list: UIComponentAPI,
        val filters: UIComponentAPI,
    ) {
        // Lazy, so the viewport is captured once on first access and then reused; preflight fails
        // when it is null.
        val viewport: DialogViewportContext? by lazy { DialogViewportContext.capture(dialog) }
        // Zero means no width has been measured yet, and while it stays zero probing continues in
        // compare mode.
        var comparisonTooltipWidth = 0f; private set
        // Holds the message of the latest failed probe and is cleared by a successful probe or by
        // a null tooltip.
        var comparisonTooltipMeasurementFailure: String? = null; private set
        // Set when a width is sampled and cleared once pollComparisonMeasurement reports true, so
        // each sample is reported at most once.
        private var comparisonPending = false
        private var comparisonSpecId: String? = null
        private var nextComparisonProbe = 0L
        // Copies the measurement only when the dialog and list are the same objects, the viewport
        // size is unchanged and the installed weapon id matches the one recorded with the sample;
        // comparisonPending is not copied.
        fun inheritComparisonMeasurement(previous: Frame) {
            if (dialog !== previous.dialog ||
                list !== previous.list ||
                viewport?.width != previous.viewport?.width ||
                viewport?.height != previous.viewport?.height) return
            val installedId = runCatching {
                (GameAccess.invoke(dialog, "getOther") as? WeaponSpecAPI)?.weaponId
            }.getOrNull() ?: return
            if (installedId != previous.comparisonSpecId) return
            comparisonTooltipWidth = previous.comparisonTooltipWidth
            comparisonTooltipMeasurementFailure = previous.comparisonTooltipMeasurementFailure
            comparisonSpecId = previous.comparisonSpecId
        }
        // Returns true exactly once after a width was sampled, when compare mode has ended and
        // nativeComparisonOwnsPosition no longer holds, and returns false otherwise.
        fun pollComparisonMeasurement(now: Long = System.nanoTime()): Boolean {
            val comparing = runCatching { GameAccess.invoke(dialog, "isCompareMode") as? Boolean }
                .getOrNull() == true
            if (comparing && comparisonTooltipWidth == 0f && now >= nextComparisonProbe) {
                // Probe the native comparison tooltip at most every 100 ms.
                nextComparisonProbe = now + 100_000_000L
                val sampled = runCatching {
                    // singleOrNull makes the probe fail when no field matches or when several do.
                    val field = GameAccess.getFieldsMatching(
                        dialog, "tooltipForCurr", null, null, true
                    ).singleOrNull()
                        ?: error("native_comparison_field_unavailable")
                    val tooltip = field.get(dialog)
                    // A null tooltip gives a null result, which leaves the width at zero and the
                    // failure at null, so the next probe tries again.
                    tooltip?.let {
                        ((GameAccess.invoke(it, "getWidth") as? Number)
                            ?.toFloat()?.takeIf {
                                it.isFinite() && it > 0f
                            } ?: error("native_comparison_width_unavailable"))
                    }
                }
                comparisonTooltipMeasurementFailure = sampled.exceptionOrNull()?.message
                sampled.getOrNull()?.let {
                    comparisonTooltipWidth = it
                    // Recorded so that inheritComparisonMeasurement can tell whether the same
                    // weapon is still being compared.
                    comparisonSpecId = runCatching {
                        (GameAccess.invoke(dialog, "getOther") as? WeaponSpecAPI)?.weaponId
                    }.getOrNull()
                    comparisonPending = true
                }
            }
            if (comparisonPending && !comparing &&
                !nativeComparisonOwnsPosition(dialog)) {
                comparisonPending = false
                return true
            }
            return false
        }

        val original: List<UIComponentAPI> = inner.childrenCopy
        val width = dialog.position.width
        val height = dialog.position.height
        val innerWidth = inner.position.width
        val innerHeight = inner.position.height
        val listWidth = list.position.width
        val listHeight = list.position.height
        // Adds the inner panel's y to the filters' y; with inner y 10, filters y 40 and a baseline
        // headerY of 20, headerHeight comes to 30.
        val filterInset = inner.position.y + filters.position.y
        val headerHeight = filterInset - baselines.getValue(dialog).headerY
        internal val mountedHeaderSnapshot: NativeMountedItems.HeaderSnapshot =
            NativeMountedItems.registerHeader(dialog, inner)
        val filterLeft = filters.position.x
        // Every primitive float field of the dialog; dimension picks out the width and height
        // among them by their current values.
        private val dimensions: List<GameAccess.FieldSlot> =
            GameAccess.getFieldsOfType(dialog, Float::class.javaPrimitiveType!!)

        // The only dimension field whose current value matches, or null when none or several match.
        private fun dimension(value: Float): GameAccess.FieldSlot? =
            dimensions.singleOrNull { abs((it.get(dialog) as Number).toFloat() - value) < 0.1f }

        // Null when no field or several fields match within 0.1; if a single field matches both
        // width and height, canResize rejects it.
        private val heightField: GameAccess.FieldSlot? = dimension(height)
        private val widthField: GameAccess.FieldSlot? = dimension(width)
        // The items are copied when the Frame is built, and if getItems returns no list,
        // construction throws.
        private var originalItems: List<Any?> =
            (GameAccess.invoke(list, "getItems") as? List<*>)?.toList()
                ?: throw IllegalArgumentException("Native list items are missing")
        // Null when getColumns fails or does not return an Int, and rollback then skips the column
        // restore.
        private val originalColumns: Int? =
            runCatching { GameAccess.invoke(list, "getColumns") as Int }.getOrNull()
        private var componentSnapshots: List<ComponentSnapshot> =
            componentSnapshots(list, filters).toList()
        private var geometryRecoveryOnly = false
        // Drops the snapshots of components that were rows of the list, compared by identity,
        // while keeping the list and the filters, and disables the item restore in rollback.
        fun retainGeometryRecovery() {
            val rows = Collections.newSetFromMap(
                IdentityHashMap<UIComponentAPI, Boolean>()
            )
            rows += originalItems.filterIsInstance<UIComponentAPI>()
            componentSnapshots = componentSnapshots.filterNot { it.component !== list &&
                it.component !== filters && it.component in rows }
            originalItems = emptyList()
            geometryRecoveryOnly = true
        }
        fun canResize(): Boolean = heightField != null && widthField != null && heightField !== widthField
        // Checks that both size fields and every list method used later are present, so a failure
        // happens before anything is changed.
        fun preflight() {
            require(canResize()) { "Native picker dimensions are not uniquely identified" }
            requireNotNull(viewport) { "Native picker has no mounted viewport" }
            require(GameAccess.getMethodsMatching(list, "getItems", 0).isNotEmpty()) { "Native list getItems is missing" }
            require(GameAccess.getMethodsMatching(list, "clear", 0).isNotEmpty()) { "Native list clear is missing" }
            require(GameAccess.getMethodsMatching(list, "addItem", 1).isNotEmpty()) { "Native list addItem is missing" }
            require(GameAccess.getMethodsMatching(list, "getColumns", 0).isNotEmpty()) { "Native list getColumns is missing" }
        }
        // Each step runs through attempt, so one failure does not stop the steps after it; the
        // result counts as successful only when no step recorded an error.
        fun rollbackAttachment(): RollbackResult {
            val errors = ArrayList<String>()

            // Runs one rollback step, recording its failure instead of aborting the rollback.
            fun attempt(errors: MutableList<String>, label: String, block: () -> Unit) {
                try {
                    block()
                } catch (e: Throwable) {
                    errors += "$label: ${e.message ?: e.javaClass.simpleName}"
                }
            }

            // The installed input panel is added to the session cleanup before the surface parts
            // are retired and the tracker is uninstalled.
            CtrlState.installedPanel(dialog)?.let {
                PickerIntegration.session(dialog).cleanup.include(dialog, it as UIComponentAPI)
            }
            errors += PickerIntegration.retireUiSurfaceParts(
                dialog, listOf(inner, dialog)
            )
            attempt(errors, "remove_input_tracker") {
                CtrlState.uninstall(dialog)
            }
            // The backing fields are written before the positions so that both hold the captured
            // width and height.
            attempt(errors, "restore_dialog") {
                widthField?.set(dialog, width)
                heightField?.set(dialog, height)
                dialog.position.setSize(width, height)
                inner.position.setSize(innerWidth, innerHeight)
            }
            componentSnapshots.forEachIndexed { index, snapshot ->
                attempt(errors, "restore_component_$index") {
                    restoreComponentAction(snapshot, this)
                }
            }
            originalColumns?.let { columns ->
                attempt(errors, "restore_columns") {
                    NativePicker.setListColumns(list, columns)
                }
            }
            if (!geometryRecoveryOnly) {
                attempt(errors, "restore_items") {
                    GameAccess.invoke(list, "clear")
                    originalItems.forEach { GameAccess.invoke(list, "addItem", it) }
                    NativePicker.recomputeListLayout(list)
                }
            }
            // The map entries are removed even when earlier steps failed, so a later Frame for
            // this dialog needs a fresh baseline.
            laidOutList.remove(dialog)
            NativePicker.committedLayouts.remove(list)
            NativePicker.baselines.remove(dialog)
            var refreshRequested = false
            // refreshRequested becomes true only when the notifyFilterChanged call returned
            // without throwing.
            attempt(errors, "native_refresh") {
                GameAccess.invoke(dialog, "notifyFilterChanged")
                refreshRequested = true
            }
            return RollbackResult(errors.isEmpty(), refreshRequested, errors)
        }
        // Uses the children captured at construction, not the current children of inner.
        fun listIsLastOriginal(): Boolean = original.indexOf(list) == original.lastIndex}
}
