/*
 * The game's native picker dialog, reached through reflective calls: one object for all of it.
 * It queues refresh requests per dialog and later replays them, rebuilding each dialog's native
 * list (during a flush, dialogs whose list position is owned by native comparison are deferred,
 * and a retained-row refresh is tried before a full rebuild). It tracks, per dialog, the native
 * list last laid out and a remembered sidebar scroll offset, and decides whether a cached Frame
 * still matches the live panel tree. It reorders and resizes the native list's rows, refreshes and
 * places dialogs, keeps them layered above the workspace, drives the availability checkboxes
 * (ids 3-5) and forces the list's column count. discoverFrame locates the list and filter panels
 * inside the inner panel. A Frame captures the dialog as it was when built (sizes, child widths,
 * list items, columns and component snapshots), tracks the native comparison tooltip width,
 * projects target rectangles, prepares a reversible layout change (commit/close) and can roll the
 * attachment back. All state sits in weak maps keyed by UI components, so entries for collected
 * dialogs drop out on their own.
 */
package calvavo.features.picker

import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.lang.ref.WeakReference
import java.util.ArrayDeque
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap
import kotlin.LazyThreadSafetyMode
import kotlin.math.abs
import calvavo.api.ui.UiTreeState
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.diagnostics.ui.UiPerformance
import calvavo.game.ui.DialogHorizontalPlacement
import calvavo.game.ui.DialogViewportContext
import calvavo.game.ui.GameAccess
import calvavo.game.ui.GameAccess.getFieldsMatching
import calvavo.game.ui.GameAccess.getMethodsMatching
import calvavo.game.ui.GameAccess.invoke
import calvavo.game.ui.NativeLayerOrder
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.NativePositionBatch
import calvavo.game.ui.NativeTableAdapter
import calvavo.game.ui.bottom
import calvavo.game.ui.childrenCopy
import calvavo.game.ui.getChildrenCopy
import calvavo.game.ui.getHeight
import calvavo.game.ui.getLeft
import calvavo.game.ui.getParent
import calvavo.game.ui.getTop
import calvavo.game.ui.getWidth
import calvavo.game.ui.height
import calvavo.game.ui.left
import calvavo.game.ui.parent
import calvavo.game.ui.top
import calvavo.game.ui.width
import calvavo.geometry.LayoutRect
import calvavo.geometry.RectGeometry
import calvavo.search.Availability
import calvavo.ui.controls.UiPreparedChange
import calvavo.ui.input.CtrlState
import calvavo.ui.input.UiSurfacePart
import calvavo.ui.layout.PickerChromeLayout
import calvavo.ui.layout.PickerLayoutPlan
import calvavo.ui.layout.PickerSlot
import calvavo.ui.layout.ResponsiveMetrics

object NativePicker {
    /**
     * Holds at most one request per dialog, so repeated requests merge rather than stack.
     */
    private val pendingRefresh = WeakHashMap<UIPanelAPI, PendingRefresh>()
    internal val baselines = WeakHashMap<UIPanelAPI, Dimensions>()
    /**
     * The keys act as the set of dialogs with a laid-out list for the bulk refresh calls, and the
     * weak value lets the list itself be collected.
     */
    internal val laidOutList = WeakHashMap<UIPanelAPI, WeakReference<UIComponentAPI>>()
    internal val committedLayouts = WeakHashMap<UIComponentAPI, CommittedListLayout>()
    private val nativeListWidths = WeakHashMap<UIPanelAPI, Float>()
    private val sidebarScroll = WeakHashMap<UIPanelAPI, Float>()
    private val mountedSurfaceDumps = WeakHashMap<UIPanelAPI, Set<String>>()
    private val layerMaintenanceDumps = WeakHashMap<UIPanelAPI, MutableSet<String>>()
    private val partPromotionDumps = WeakHashMap<UIPanelAPI, MutableSet<String>>()

    internal fun cancelRefresh(dialog: UIPanelAPI) {
        pendingRefresh.remove(dialog)
    }

    /**
     * Reads the list's items reflectively and gives null when the call fails or does not return a
     * collection.
     */
    internal fun itemCount(list: UIComponentAPI): Int? = runCatching {
        (GameAccess.invoke(list, "getItems") as? Collection<*>)?.size
    }.getOrNull()

    fun refreshOpenPickers() {
        // Queues a request without retained rows for every laid-out dialog, iterating over a copy
        // of the keys.
        laidOutList.keys.toList().forEach { requestFiltersChanged(it, false) }
    }

    fun rebuildOpenPanels() {
        laidOutList.keys.toList().forEach { dialog ->
            requestFiltersChanged(dialog, false)
            // getValue cannot fail here, because the call above always leaves an entry for this
            // dialog.
            pendingRefresh.getValue(dialog).rebuildPage = true
        }
    }

    fun requestEnhancedFiltersChanged(dialog: UIPanelAPI) {
        requestFiltersChanged(dialog, true)
    }

    /**
     * Merging keeps allowRetained true only if every request since the last flush allowed it: true
     * followed by false gives false, and a later true does not restore it.
     */
    fun requestFiltersChanged(dialog: UIPanelAPI, allowRetainedRows: Boolean = false) {
        val existing = pendingRefresh[dialog]
        if (existing == null) {
            pendingRefresh[dialog] = PendingRefresh(allowRetainedRows)
        } else if (existing.allowRetained && !allowRetainedRows) {
            existing.allowRetained = false
        }
    }

    fun flushRequestedFilters(
        refreshRetained: (UIPanelAPI) -> Boolean = { false },
        canRefresh: (UIPanelAPI) -> Boolean,
    ): Boolean {
        // The queue is copied and then cleared, so requests queued during the loop, including
        // requeued deferrals, wait for the next flush.
        val requests = pendingRefresh.entries.map { it.key to it.value }
        pendingRefresh.clear()
        var attempted = false
        requests.forEach { (dialog, request) ->
            if (!canRefresh(dialog)) return@forEach
            // Each dialog's work is wrapped, so a failure in one dialog does not stop the others.
            runCatching {
                // While native comparison owns the list position, keep the request queued.
                if (nativeComparisonOwnsPosition(dialog)) {
                    // The requeued request merges with any request made since the clear: retained
                    // rows survive only if both allowed them, and a rebuild happens if either
                    // asked for one.
                    pendingRefresh[dialog]?.let { refresh ->
                        refresh.allowRetained = refresh.allowRetained && request.allowRetained
                        refresh.rebuildPage = refresh.rebuildPage || request.rebuildPage
                    } ?: run { pendingRefresh[dialog] = request }
                    // The deferred flag limits logging to one event per deferral and marks the
                    // request so that its resume is logged later.
                    if (!request.deferred) {
                        request.deferred = true
                        runCatching {
                            RFDebugLog.event(
                                "picker_refresh",
                                "deferred",
                                mapOf("reason" to "native_comparison_position_owned"),
                            )
                        }
                    }
                    return@runCatching
                }
                if (request.deferred) {
                    runCatching {
                        RFDebugLog.event(
                            "picker_refresh",
                            "resumed",
                            mapOf("reason" to "native_position_restored"),
                        )
                    }
                }
                // Set only after a dialog gets past deferral, so the return value reports whether
                // any refresh was tried.
                attempted = true
                // A retained refresh that throws counts as false and falls through to the full
                // rebuild.
                if (request.allowRetained && runCatching { refreshRetained(dialog) }.getOrDefault(false)) return@runCatching
                // Checked again because the retained attempt may have changed the dialog's state.
                if (!canRefresh(dialog)) return@runCatching
                if (request.rebuildPage && !PickerIntegration.retirePanelForSettings(dialog)) return@runCatching
                // Dialogs that expose a zero-argument getPickedWeaponSpec are treated as weapon
                // pickers, and all others as wing pickers.
                val kind = if (GameAccess.getMethodsMatching(dialog, "getPickedWeaponSpec", 0).isNotEmpty()) "weapon" else "wing"
                UiPerformance.measureRows(
                    dialog,
                    kind,
                    UiPerformance.Operation.NATIVE_REBUILD,
                    { laidOutList[dialog]?.get()?.let { itemCount(it) } },
                ) { filtersChanged(dialog, kind) }
            }
        }
        return attempted
    }

    /**
     * Offsets are measured from the inner panel: with inner left 100 and list left 120, listLeft
     * is 20 (listX); with inner top 500 and list top 460, listTop is 40 (listY).
     */
    internal fun retainedGeometry(frame: Frame): RetainedGeometry {
        val direct = getChildrenCopy(frame.inner)
        val holo = runCatching { GameAccess.invoke(frame.dialog, "getHolo") as? UIComponentAPI }.getOrNull()
        // The holo is added even when it is not a direct child, and a failed lookup simply leaves
        // it out.
        val candidates = direct.filter { it !== frame.list && it !== frame.filters } + listOfNotNull(holo)
        return RetainedGeometry(
            listWidth = getWidth(frame.list),
            listHeight = getHeight(frame.list),
            listX = getLeft(frame.list) - getLeft(frame.inner),
            listY = getTop(frame.inner) - getTop(frame.list),
            filterWidth = getWidth(frame.filters),
            filterHeight = getHeight(frame.filters),
            filterX = getLeft(frame.filters) - getLeft(frame.inner),
            filterY = getTop(frame.inner) - getTop(frame.filters),
            surfaces = candidates.distinct().map {
                // The last flag records whether the surface is a direct child of the inner panel,
                // which is false for a holo mounted elsewhere.
                RetainedSurface(WeakReference(it), getWidth(it), getHeight(it), direct.any { child -> child === it })
            },
        )
    }

    internal fun ownsCurrentList(dialog: UIPanelAPI, list: UIComponentAPI): Boolean {
        val inner = GameAccess.invoke(dialog, "getInnerPanel") as? UIPanelAPI ?: return false
        // Returns true only when the list appears exactly once among the inner panel's children,
        // compared by identity; a missing inner panel gives false.
        return getChildrenCopy(inner).count { it === list } == 1
    }


    /**
     * Checks run in a fixed order and stop at the first failure, so onUnavailable is called at
     * most once per call and the result is then null.
     */
    internal fun retainedFrame(
        dialog: UIPanelAPI,
        list: UIComponentAPI,
        filters: UIComponentAPI,
        geometry: RetainedGeometry,
        onUnavailable: (String) -> Unit = {},
    ): Frame? {
        // Reports why the frame can't be reused and yields no frame.
        fun unavailable(reason: String): Frame? {
            onUnavailable(reason)
            return null
        }

        // Current list authority: the exact native list laid out by this dialog.
        val currentList = laidOutList[dialog]?.get()
        if (currentList !== list) {
            return unavailable("laid_out_list_changed")
        }
        val inner = GameAccess.invoke(dialog, "getInnerPanel") as? UIPanelAPI
            ?: return unavailable("inner_unavailable")

        val innerChildren = inner.childrenCopy
        // The list must be an immediate inner child exactly once, and the
        // filters must be an immediate inner child as well.
        if (innerChildren.count { it === list } != 1) {
            return unavailable("list_not_current_inner")
        }
        if (innerChildren.none { it === filters }) {
            return unavailable("filters_not_inner_child")
        }

        // The return inside map leaves retainedFrame as soon as any surface reference is cleared.
        // An empty surface list passes this check and the next one.
        val liveSurfaces = geometry.surfaces.map { surface ->
            surface.component.get() ?: return unavailable("surface_reference_lost")
        }
        // Only surfaces flagged innerChild must sit directly under inner. The others only need to
        // be alive.
        if (geometry.surfaces.zip(liveSurfaces).any { (surface, component) ->
                surface.innerChild && innerChildren.none { it === component }
            }
        ) {
            return unavailable("surface_unmounted")
        }

        val session = PickerIntegration.session(dialog)
        val frame = session.frame ?: return unavailable("frame_unavailable")
        // Compared by identity, not by data-class equality, so a replaced component that looks
        // equal still counts as changed.
        if (frame.inner !== inner || frame.list !== list || frame.filters !== filters) {
            return unavailable("frame_identity_changed")
        }
        val page = session.page ?: return unavailable("page_unavailable")
        if (!session.writeAuthorized ||
            page.host !== dialog ||
            !NativePanelTree.isDirectChild(dialog, page.carrier.panel)
        ) {
            return unavailable("page_unmounted")
        }

        return frame
    }

    fun rememberSidebarScroll(dialog: UIPanelAPI, offset: Float) {
        sidebarScroll[dialog] = offset
    }

    fun sidebarScroll(dialog: UIPanelAPI): Float {
        // Yields 0f for a dialog with no remembered offset.
        return sidebarScroll[dialog] ?: 0f
    }

    /**
     * Walks breadth-first from root at depth 0. Panels at depthLimit, and panels for which prune
     * is true, are still included, but their children are not queued. With the default limit,
     * panels down to depth 16 are listed. Children that are not panels are never listed.
     */
    fun descendants(
        root: UIPanelAPI,
        depthLimit: Int = 16,
        prune: (UIPanelAPI) -> Boolean = { false },
    ): List<UIPanelAPI> {
        val work = ArrayDeque<Pair<UIPanelAPI, Int>>()
        val seen = Collections.newSetFromMap(IdentityHashMap<UIPanelAPI, Boolean>())
        val result = ArrayList<UIPanelAPI>()
        work.add(root to 0)
        while (work.isNotEmpty()) {
            val (panel, depth) = work.removeFirst()
            // The identity set skips a panel reached twice, so shared or cyclic children are
            // neither looped over nor duplicated.
            if (!seen.add(panel)) continue
            result.add(panel)
            if (depth >= depthLimit || prune(panel)) continue
            panel.childrenCopy.forEach { if (it is UIPanelAPI) work.add(it to depth + 1) }
        }
        return result
    }

    fun mountedWeaponComponents(frame: Frame, spec: WeaponSpecAPI): List<UIComponentAPI> =
        NativeMountedItems.weaponComponents(frame, spec)

    fun mountedWeaponSurface(frame: Frame, spec: WeaponSpecAPI): UIComponentAPI? =
        NativeMountedItems.weaponSurface(frame, spec)

    fun mountedWingComponents(frame: Frame, spec: FighterWingSpecAPI): List<UIComponentAPI> =
        NativeMountedItems.wingComponents(frame, spec)

    fun mountedWingSurface(frame: Frame, spec: FighterWingSpecAPI): UIComponentAPI? =
        NativeMountedItems.wingSurface(frame, spec)

    fun containsMountedHeader(frame: Frame, x: Float, y: Float): Boolean {
        // A header height of 1 or less counts as no header at all.
        if (frame.headerHeight <= 1f) return false
        // The band uses inner's left and width, with its vertical coordinate at inner.top minus
        // headerHeight. For example, top 500 and header 30 give 470 and height 30.
        val rect = LayoutRect(frame.inner.left, frame.inner.top - frame.headerHeight, frame.inner.width, frame.headerHeight)
        return RectGeometry.contains(rect, x, y)
    }

    /**
     * If getItems is missing or not a collection, the result is empty. Null items are dropped. A
     * failing tooltip lookup becomes a null value, but the item is still returned in its original
     * order.
     */
    fun <T> entries(list: UIComponentAPI, type: Class<T>): List<Entry<T>> =
        (GameAccess.invoke(list, "getItems") as? Collection<*> ?: emptyList<Any>())
            .asSequence()
            .filterNotNull()
            .map { item ->
                val tooltip = runCatching { GameAccess.invoke(item, "getTooltip") }.getOrNull()
                val value = tooltip?.let { GameAccess.uniqueFieldValue(it, type) }
                Entry(item, value)
            }
            .toList()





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

    internal fun applyCardWidth(row: Any?, width: Float?) {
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



    fun maintainPickerLayer(dialog: UIPanelAPI) {
        val parent = dialog.parent
        val before = parent?.childrenCopy
        val workspaceResolved = NativeDialogLayers.tryOrderAboveWorkspace(dialog)
        // With UI diagnostics on, each distinct layer ordering is logged once per dialog.
        if (RefitSettings.dumpUiDiagnostics && parent != null && before != null) {
            val after = parent.childrenCopy
            // An example key is "true|4|6|7": the workspace was resolved and the dialog moved from
            // index 4 to index 6 among 7 siblings. An index is -1 when the dialog is not among the
            // children.
            val key = "$workspaceResolved|${before.indexOfFirst { it === dialog }}|${after.indexOfFirst { it === dialog }}|${after.size}"
            // add returns false for a key already seen, so only new orderings are logged.
            if (layerMaintenanceDumps.getOrPut(dialog) { mutableSetOf() }.add(key)) {
                RFDebugLog.event("picker_layer", "maintenance", linkedMapOf(
                    "workspaceResolved" to workspaceResolved,
                    "ordering" to if (workspaceResolved) "relative" else "native_unchanged",
                    "pickerIndexBefore" to before.indexOfFirst { it === dialog },
                    "pickerIndexAfter" to after.indexOfFirst { it === dialog },
                    "siblingsBefore" to before.take(12).map { it.javaClass.name },
                    "siblingsAfter" to after.take(12).map { it.javaClass.name },
                ))
            }
        }
        (runCatching { dialog.invoke("getInnerPanel") as? UIPanelAPI }.getOrNull())?.let {
            // The inner panel's scope is ordered first. Because runCatching swallows a failing
            // getInnerPanel, the dialog scope below is maintained in every case.
            maintainScopeOrder(dialog, it, "inner")
        }
        maintainScopeOrder(dialog, dialog, "dialog")
    }

    /**
     * Checks every enabled but unchecked native category button back on.
     */
    fun resetNativeFilters(dialog: UIPanelAPI): FilterResetResult {
        // Returns UNRESOLVED if getInnerPanel does not return a panel.
        val inner = dialog.invoke("getInnerPanel") as? UIPanelAPI
            ?: return FilterResetResult.UNRESOLVED
        // The category bar is the first child that exposes a two-argument setChecked.
        val categoryBar = inner.childrenCopy
            .firstOrNull { it.getMethodsMatching("setChecked", 2).isNotEmpty() }
            as? UIPanelAPI ?: return FilterResetResult.UNRESOLVED
        val categories = categoryBar.childrenCopy.filterIsInstance<ButtonAPI>()
        if (categories.isEmpty()) return FilterResetResult.UNRESOLVED
        // Despite the name, this holds the enabled buttons that are unchecked. Buttons that are
        // not enabled are never touched.
        val disabled = categories.filter { it.isEnabled && !it.isChecked }
        disabled.forEach { it.isChecked = true }
        // UNCHANGED means every enabled button was already checked.
        return if (disabled.isEmpty()) {
            FilterResetResult.UNCHANGED
        } else {
            FilterResetResult.CHANGED
        }
    }

    fun hideNativeFilters(filterPanel: UIComponentAPI) {
        // Opacity 0 hides the panel without removing it. Every component from descendants(panel,
        // 6) and each one's direct children are also set to 0.
        filterPanel.opacity = 0f
        (filterPanel as? UIPanelAPI)?.let { panel ->
            descendants(panel, 6).forEach { child ->
                child.opacity = 0f
                child.childrenCopy.forEach { it.opacity = 0f }
            }
        }
    }

    /**
     * Ids 3–5 are the inventory, public market and black market categories.
     */
    fun setAvailability(filterPanel: UIComponentAPI, mode: Availability) {
        // Offsets 0..2 map to ids 3..5. For example, INVENTORY gives true only at offset 0, so
        // only id 3 stays checked. Any mode not listed unchecks all three.
        for (offset in 0..2) {
            val value = when (mode) {
                Availability.ALL -> true
                Availability.INVENTORY -> offset == 0
                Availability.PUBLIC_MARKET -> offset == 1
                Availability.BLACK_MARKET -> offset == 2
                else -> false
            }
            // setChecked runs only when the state differs. A result that is not true counts as
            // unchecked.
            if ((filterPanel.invoke("isChecked", offset + 3) == true) != value) {
                filterPanel.invoke("setChecked", offset + 3, value)
            }
        }
    }

    /**
     * The availability buttons are taken to be the last three distinct buttons found. distinct
     * drops a button that is reached more than once.
     */
    private fun availabilityButtons(filterPanel: UIComponentAPI): List<ButtonAPI> {
        val panel = filterPanel as? UIPanelAPI ?: return emptyList()
        return descendants(panel, 6)
            .flatMap { it.childrenCopy.filterIsInstance<ButtonAPI>() }
            .distinct()
            .takeLast(3)
    }

    fun availabilityEnabled(filterPanel: UIComponentAPI): BooleanArray {
        val candidates = availabilityButtons(filterPanel)
        // A missing button counts as enabled. For example, if only two buttons are found, index 2
        // is true.
        return BooleanArray(3) { candidates.getOrNull(it)?.isEnabled ?: true }
    }

    fun availabilityMode(filterPanel: UIComponentAPI): Availability {
        val checked = (3..5).map { filterPanel.invoke("isChecked", it) == true }
        // Zero or several checked boxes mean ALL. For example, ids 3 and 5 both checked gives a
        // count of 2, so ALL.
        if (checked.count { it } != 1) return Availability.ALL
        return when (checked.indexOf(true)) {
            0 -> Availability.INVENTORY
            1 -> Availability.PUBLIC_MARKET
            else -> Availability.BLACK_MARKET
        }
    }

    fun setListColumns(list: UIComponentAPI, columns: Int) {
        // The cast throws if getColumns does not return an Int.
        if (list.invoke("getColumns") as Int == columns) return
        val fields = list.getFieldsMatching(
            type = Int::class.javaPrimitiveType,
            searchSuperclass = true,
        ).filterNot { it.isStatic }
        // Each non-static int field, including inherited ones, is probed: columns is written to it
        // and getColumns is read back. The first field that changes the reported count is kept. On
        // a mismatch, continue still runs finally, which restores the old value, and a throwing
        // set is restored the same way.
        for (field in fields) {
            val previous = field.get(list)
            var accepted = false
            try {
                field.set(list, columns)
                accepted = list.invoke("getColumns") == columns
                if (!accepted) continue
            } finally {
                // Restore the field when it did not turn out to be the column count.
                if (!accepted) field.set(list, previous)
            }
            return
        }
        // Reached only when no probed field changed getColumns; throws IllegalStateException.
        error("The native list's column field was not found")
    }

    fun frame(dialog: UIPanelAPI): Frame? = discoverFrame(dialog).frame


    fun discoverFrame(dialog: UIPanelAPI): DiscoveryResult {
        // An unresolved cleanup failure on the session stops discovery with an exception instead
        // of a result.
        PickerIntegration.session(dialog).cleanupFailure?.let { throw IllegalStateException("picker_cleanup_unresolved") }
        // A failing reflective call and a non-panel return value both end in the
        // inner_panel_not_found result.
        val inner = runCatching {
            GameAccess.invoke(dialog, "getInnerPanel") as? UIPanelAPI
        }.getOrNull() ?: return DiscoveryResult(reason = "inner_panel_not_found")
        val innerChildren = inner.getChildrenCopy()
        val classification = NativePickerStructure.classify(innerChildren)
        val list = classification.list ?: return DiscoveryResult(
            reason = classification.reason,
            listCandidateCount = classification.listCandidateCount,
            filterCandidateCount = classification.filterCandidateCount,
        )
        // Surface parts can sit under the inner panel or directly under the dialog, so both child
        // lists are scanned.
        val existingSurfaceParts = innerChildren.filter {
            it is CustomPanelAPI && it.plugin is UiSurfacePart
        } + dialog.getChildrenCopy().filter {
            it is CustomPanelAPI && it.plugin is UiSurfacePart
        }
        // The frame counts as already attached only when parts exist and the remembered list is
        // the same instance. A new list instance falls through to discovery again.
        if (existingSurfaceParts.isNotEmpty() && laidOutList[dialog]?.get() === list) {
            return DiscoveryResult(
                reason = "already_attached",
                listCandidateCount = classification.listCandidateCount,
                filterCandidateCount = classification.filterCandidateCount,
            )
        }
        val filters = classification.filters ?: return DiscoveryResult(
            reason = classification.reason,
            listCandidateCount = classification.listCandidateCount,
            filterCandidateCount = classification.filterCandidateCount,
        )
        val owner = PickerIntegration.session(dialog)
        val page = owner.page
        // With a page present, every readiness check must pass or discovery throws. Without a
        // page, leftover parts or pending cleanups are first retired from both the inner panel and
        // the dialog, and any errors abort.
        if (page != null) {
            val readyPage = owner.open &&
                owner.writeAuthorized &&
                owner.attached &&
                page.tree?.state() == UiTreeState.ACTIVE &&
                page.host === dialog &&
                NativePanelTree.isDirectChild(dialog, page.carrier.panel as UIComponentAPI)
            if (!readyPage) throw IllegalStateException("picker_page_owner_unavailable")
        } else if (existingSurfaceParts.isNotEmpty() || owner.cleanup.pendingCount > 0) {
            val errors = PickerIntegration.retireUiSurfaceParts(dialog, listOf(inner, dialog))
            if (errors.isNotEmpty()) {
                throw IllegalStateException("picker_cleanup_unresolved:${errors.joinToString("|")}")
            }
        }
        laidOutList[dialog] = WeakReference(list)
        // Only the first width per dialog is stored.
        if (!nativeListWidths.containsKey(dialog)) {
            nativeListWidths[dialog] = list.getWidth()
        }
        // Both counts are 1 because classification has yielded exactly one list and one filter
        // set.
        return DiscoveryResult(
            frame = Frame(dialog, inner, list, filters),
            listCandidateCount = 1,
            filterCandidateCount = 1,
        )
    }

    /**
     * Returns 0 when no frame has been discovered for the dialog.
     */
    fun nativeListWidth(dialog: UIPanelAPI): Float = nativeListWidths[dialog] ?: 0f

    internal data class CommittedListLayout(
        val itemWidth: Float?,
        val columns: Int,
    )

    /**
     * Reports the reason through the callback and returns null, so a caller can return the call's
     * result directly.
     */
    private fun retainedFrameUnavailable(
        onUnavailable: (String) -> Unit,
        reason: String,
    ): Frame? {
        onUnavailable(reason)
        return null
    }

    private fun maintainScopeOrder(
        dialog: UIPanelAPI,
        host: UIPanelAPI,
        role: String,
    ) {
        // Children are snapshotted before reordering only when diagnostics are on. Otherwise the
        // reorder still runs and the method returns right after it.
        val beforeRoot = if (RefitSettings.dumpUiDiagnostics) dialog.getParent()?.getChildrenCopy() else null
        val beforeHost = if (beforeRoot != null) host.getChildrenCopy() else emptyList()
        val moved = NativeLayerOrder.reconcileSurfaceOrder(host)
        if (!RefitSettings.dumpUiDiagnostics || beforeRoot == null) return
        val beforeParts = beforeHost.filterIsInstance<CustomPanelAPI>().filter { it.plugin is UiSurfacePart }
        // Finds the first surface part in the host. The non-part children after it were stacked
        // above it; for example, host [a, part, b, part2, c] gives [b, c].
        val beforePartIndex = beforeHost.indexOfFirst { child -> beforeParts.any { it === child } }
        val beforeHigherLocal = if (beforePartIndex >= 0) {
            beforeHost.drop(beforePartIndex + 1).filterNot { child -> beforeParts.any { it === child } }
        } else {
            emptyList()
        }
        val afterRoot = dialog.getParent()?.getChildrenCopy().orEmpty()
        val beforePickerRoot = beforeRoot.indexOfFirst { it === dialog }
        val afterPickerRoot = afterRoot.indexOfFirst { it === dialog }
        // Index of the last child whose class name contains "Tooltip", ignoring case, or -1 if
        // there is none.
        fun tooltipLayer(children: List<UIComponentAPI>): Int = children.indexOfLast { child ->
            val name = child.javaClass.name
            name.contains("Tooltip", ignoreCase = true)
        }
        val tooltipBefore = tooltipLayer(beforeRoot)
        val tooltipAfter = tooltipLayer(afterRoot)
        val higherTypes = beforeHigherLocal.take(12).map { it.javaClass.name }
        // The dedupe key joins the role, move result, indices and counts, with at most 12 class
        // names.
        val diagnostic = buildString {
            append(role).append('|').append(moved)
            append('|').append(beforePickerRoot).append('|').append(afterPickerRoot)
            append('|').append(tooltipBefore).append('|').append(tooltipAfter)
            append('|').append(beforeHigherLocal.size).append('|').append(higherTypes)
        }
        // Each distinct layer-order outcome is logged only once per dialog.
        val seen = partPromotionDumps.getOrPut(dialog) { linkedSetOf() }
        if (!seen.add(diagnostic)) return
        RFDebugLog.event(
            "picker_layer",
            "part_promotion",
            linkedMapOf(
                "role" to role,
                "partCount" to beforeParts.size,
                "moved" to moved,
                "higherLocalCount" to beforeHigherLocal.size,
                "higherLocalTypes" to higherTypes,
                "pickerIndexBefore" to beforePickerRoot,
                "pickerIndexAfter" to afterPickerRoot,
                "tooltipIndexBefore" to tooltipBefore,
                "tooltipIndexAfter" to tooltipAfter,
                "rootChildCountBefore" to beforeRoot.size,
                "rootChildCountAfter" to afterRoot.size,
            ),
        )
    }


    internal data class Dimensions(
        val width: Float,
        val height: Float,
        val innerWidth: Float,
        val innerHeight: Float,
        val widthField: GameAccess.FieldSlot,
        val heightField: GameAccess.FieldSlot,
    )



    data class Entry<T>(val component: Any, val spec: T?)

    data class DiscoveryResult(
        val frame: Frame? = null,
        val reason: String? = null,
        val listCandidateCount: Int = 0,
        val filterCandidateCount: Int = 0,
    )

    enum class FilterResetResult {
        UNCHANGED,
        CHANGED,
        UNRESOLVED,
    }


    fun discover(dialog: UIPanelAPI): DiscoveryResult = discoverFrame(dialog)

    // Weapon pickers open to the right of the workspace, wing pickers to the left.
    fun position(dialog: UIPanelAPI, weapon: Boolean) = positionOnScreen(dialog, toLeft = !weapon)

    fun elevate(dialog: UIPanelAPI) = maintainPickerLayer(dialog)

    /**
     * Runs every pass for a write-authorised dialog: the native filters stay hidden under the
     * enhanced page and the dialog stays layered above the workspace.
     */
    fun maintain(dialog: UIPanelAPI, fighter: Boolean) {
        val frame = PickerIntegration.sessions[dialog]?.frame ?: return
        hideNativeFilters(frame.filters)
        maintainPickerLayer(dialog)
    }

    // A queued dialog may be rebuilt only while its session is write-authorised and writes are
    // allowed for its kind.
    fun refreshRequestedFilter(dialog: UIPanelAPI): Boolean =
        PickerIntegration.pickerWritesAllowed(
            PickerIntegration.sessions[dialog]?.takeIf(PickerIntegration.Session::writeAuthorized)?.fighter
        )

    /** Geometry and contents of the native picker dialog, captured when the frame is built. */
    class Frame(
        val dialog: UIPanelAPI,
        val inner: UIPanelAPI,
        val list: UIComponentAPI,
        val filters: UIComponentAPI,
    ) {
        /**
         * NONE skips locking; the viewport is resolved only on first access.
         */
        internal val viewport: DialogViewportContext? by lazy(LazyThreadSafetyMode.NONE) { DialogViewportContext.resolve(dialog) }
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

        val original: List<UIComponentAPI> = inner.getChildrenCopy()
        /**
         * Identity keys keep distinct components apart even if their equals would match; widths
         * are read before any later change.
         */
        private val headerWidths = IdentityHashMap<UIComponentAPI, Float>().apply {
            original.forEach { put(it, it.width) }
        }
        /**
         * A failed invoke or a result that is not a component both give null, which leaves
         * holoWidth null too.
         */
        private val nativeHolo =
            runCatching { GameAccess.invoke(dialog, "getHolo") as? UIComponentAPI }.getOrNull()
        private val holoWidth = nativeHolo?.width
        private val baseline = baselines[dialog]
        val width = baseline?.width ?: dialog.width
        val height = baseline?.height ?: dialog.height
        val innerWidth = baseline?.innerWidth ?: inner.width
        val innerHeight = baseline?.innerHeight ?: inner.height
        val listWidth = nativeListWidths[dialog] ?: list.width
        val listHeight = list.height
        /**
         * With inner.top 500 and filters.top 470 this is 30; a negative inset clamps headerHeight
         * to 0.
         */
        private val filterInset = inner.top - filters.top
        val headerHeight = filterInset.coerceAtLeast(0f)
        /**
         * Runs mid-construction, so properties declared below, such as the width and height fields
         * and the item list, are not yet set when this reads the frame.
         */
        internal val mountedHeaderSnapshot: NativeMountedItems.HeaderSnapshot = NativeMountedItems.captureHeader(this)
        val filterLeft = filters.left - inner.left

        // Non-static float fields of the dialog, candidates for its width and height slots.
        private val dimensions = GameAccess.getFieldsMatching(dialog, type = Float::class.java)
            .filter { !it.isStatic }
        // The only dimension field whose current value matches, or null when none or several match.
        private fun dimension(value: Float): GameAccess.FieldSlot? =
            dimensions.singleOrNull { abs((it.get(dialog) as Number).toFloat() - value) < 0.1f }
        /**
         * A baseline slot wins, so the field is only searched for by the current height when no
         * baseline exists.
         */
        internal val heightField =
            baseline?.heightField ?: dimension(height)
        internal val widthField =
            baseline?.widthField ?: dimension(width)
        /**
         * A failed call or a non-collection result gives an empty list, and null items are
         * dropped.
         */
        private var originalItems = runCatching {
            (GameAccess.invoke(list, "getItems") as? Collection<*> ?: emptyList<Any>())
                .filterNotNull()
        }.getOrDefault(emptyList())
        private val originalColumns =
            runCatching { GameAccess.invoke(list, "getColumns") as? Int }.getOrNull()
        /**
         * distinct drops a component found twice, such as an item that is also a filter
         * descendant, before size, position and opacity are recorded.
         */
        private var componentSnapshots = buildList {
            add(list)
            add(filters)
            if (filters is UIPanelAPI) {
                addAll(runCatching { descendants(filters, 8) }.getOrDefault(emptyList()))
            }
            addAll(originalItems.filterIsInstance<UIComponentAPI>())
        }.distinct().map { ComponentSnapshot(it, it.width, it.height, it.left, it.top, it.opacity) }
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
                    restoreComponent(snapshot)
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
        fun listIsLastOriginal(): Boolean = original.indexOf(list) == original.lastIndex

        // Puts a snapshotted component back: its size, its place relative to its current parent
        // (the snapshot holds screen edges) and its opacity.
        private fun restoreComponent(snapshot: ComponentSnapshot) {
            val component = snapshot.component
            component.position.setSize(snapshot.width, snapshot.height)
            component.parent?.let { parent ->
                component.position.inTL(snapshot.left - parent.left, parent.top - snapshot.top)
            }
            component.opacity = snapshot.opacity
        }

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
            // Records size and parent-relative offset; positions that can be restored wholesale also get a clone.
            fun snapshot(component: UIComponentAPI, parent: UIComponentAPI?): PrepareLayoutProjection {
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
                return PrepareLayoutProjection(component, width, height, left, top, positionSnapshot)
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
                ?.let { descendants(it, 6) }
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
            return PrepareLayoutChange(
                scroller,
                this,
                rows,
                columns,
                this,
                plan,
                itemWidth,
                placeOnScreen,
                listBounds,
                allComponents,
                filterOpacity,
                itemWidths,
                originalWidth,
                originalHeight,
                originalNativeColumns,
                originalNativeItemWidth,
            )
        }

        // Converts the plan into an extra dialog width and a list rectangle, then hands the actual
        // writing to applyNativeGeometry.
        internal fun applyLayoutPlan(plan: PickerLayoutPlan) {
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


        /**
         * Captures one component's size, position and opacity as immutable values in a single
         * record.
         */
        internal data class ComponentSnapshot(
            val component: UIComponentAPI,
            val width: Float,
            val height: Float,
            val left: Float,
            val top: Float,
            val opacity: Float
        )

        data class RollbackResult(
            val restored: Boolean,
            val nativeRefreshRequested: Boolean,
            val errors: List<String>
        )
    }

    /**
     * Fields are var, so one instance can be updated in place; only allowRetained must be
     * supplied, and the other two flags start false.
     */
    private data class PendingRefresh(
        var allowRetained: Boolean,
        var rebuildPage: Boolean = false,
        var deferred: Boolean = false
    )

    data class RetainedGeometry(
        val listWidth: Float,
        val listHeight: Float,
        val listX: Float,
        val listY: Float,
        val filterWidth: Float,
        val filterHeight: Float,
        val filterX: Float,
        val filterY: Float,
        val surfaces: List<RetainedSurface> = emptyList()
    )

    /**
     * The component is held through a WeakReference, so this record does not keep it alive, and
     * get() can return null once it has been collected.
     */
    data class RetainedSurface(
        val component: WeakReference<UIComponentAPI>,
        val width: Float,
        val height: Float,
        val innerChild: Boolean = false
    )
}
