/*
 * Queues refresh requests per dialog and later replays them, rebuilding each picker dialog's
 * native list through reflective calls. Callers add requests with requestFiltersChanged or its
 * bulk variants, and flushRequestedFilters later drains the queue. During a flush, dialogs whose
 * list position is owned by native comparison are deferred, and a retained-row refresh is tried
 * before a full rebuild. All state sits in weak maps keyed by UI components, so entries for
 * collected dialogs drop out on their own.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.diagnostics.RFDebugLog
import calvavo.diagnostics.ui.UiPerformance
import calvavo.game.ui.GameAccess
import calvavo.game.ui.getChildrenCopy
import calvavo.game.ui.getHeight
import calvavo.game.ui.getLeft
import calvavo.game.ui.getTop
import calvavo.game.ui.getWidth
import java.lang.ref.WeakReference
import java.util.WeakHashMap

internal object NativePicker {
    /**
     * Holds at most one request per dialog, so repeated requests merge rather than stack.
     */
    private val pendingRefresh = WeakHashMap<UIPanelAPI, PendingRefresh>()
    private val baselines = WeakHashMap<UIPanelAPI, Dimensions>()
    /**
     * The keys act as the set of dialogs with a laid-out list for the bulk refresh calls, and the
     * weak value lets the list itself be collected.
     */
    private val laidOutList = WeakHashMap<UIPanelAPI, WeakReference<UIComponentAPI>>()
    private val committedLayouts = WeakHashMap<UIComponentAPI, CommittedListLayout>()
    private val nativeListWidths = WeakHashMap<UIPanelAPI, Float>()
    private val sidebarScroll = WeakHashMap<UIPanelAPI, Float>()
    private val mountedSurfaceDumps = WeakHashMap<UIPanelAPI, Set<String>>()
    private val layerMaintenanceDumps = WeakHashMap<UIPanelAPI, Set<String>>()
    private val partPromotionDumps = WeakHashMap<UIPanelAPI, Set<String>>()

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
     * is 20; with inner top 500 and list top 460, listTop is 40.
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
            listLeft = getLeft(frame.list) - getLeft(frame.inner),
            listTop = getTop(frame.inner) - getTop(frame.list),
            filterWidth = getWidth(frame.filters),
            filterHeight = getHeight(frame.filters),
            filterLeft = getLeft(frame.filters) - getLeft(frame.inner),
            filterTop = getTop(frame.inner) - getTop(frame.filters),
            siblings = candidates.distinct().map {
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
}
