/*
 * Captures a snapshot of a native picker dialog when a Frame is constructed: child and header
 * widths, list items and columns, and the size, position and opacity of list, filter and item
 * components. Members the UI API does not expose are reached reflectively through GameAccess.
 * Per-dialog baselines, when present, replace the live dialog sizes and the found width and height
 * fields.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.util.IdentityHashMap
import java.util.WeakHashMap
import kotlin.LazyThreadSafetyMode
import calvavo.game.ui.DialogViewportContext
import calvavo.game.ui.GameAccess
import calvavo.game.ui.getChildrenCopy
import calvavo.game.ui.height
import calvavo.game.ui.left
import calvavo.game.ui.top
import calvavo.game.ui.width

object NativePicker {
    internal data class Dimensions(
        val width: Float,
        val height: Float,
        val innerWidth: Float,
        val innerHeight: Float,
        val widthField: GameAccess.FieldSlot,
        val heightField: GameAccess.FieldSlot,
    )

    /**
     * Weakly keyed, so entries vanish once a dialog is collected; with an entry, Frame takes its
     * sizes and field slots instead of reading the live ones.
     */
    internal val baselines = WeakHashMap<UIPanelAPI, Dimensions>()

    /**
     * When a dialog has an entry, it overrides the live list width in Frame.
     */
    private val nativeListWidths = WeakHashMap<UIPanelAPI, Float>()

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

    /** Geometry and contents of the native picker dialog, captured when the frame is built. */
    class Frame(
        val dialog: UIPanelAPI,
        private val inner: UIPanelAPI,
        private val list: UIComponentAPI,
        private val filters: UIComponentAPI,
    ) {
        /**
         * NONE skips locking; the viewport is resolved only on first access.
         */
        private val viewport by lazy(LazyThreadSafetyMode.NONE) { DialogViewportContext.resolve(dialog) }
        private var comparisonTooltipWidth = 0f
        private var comparisonTooltipMeasurementFailure: String? = null
        private var comparisonPending = false
        private var comparisonSpecId: String? = null
        private var nextComparisonProbe = 0L
        private val original = inner.getChildrenCopy()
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
        private val listWidth = nativeListWidths[dialog] ?: list.width
        private val listHeight = list.height
        /**
         * With inner.top 500 and filters.top 470 this is 30; a negative inset clamps headerHeight
         * to 0.
         */
        private val filterInset = inner.top - filters.top
        private val headerHeight = filterInset.coerceAtLeast(0f)
        /**
         * Runs mid-construction, so properties declared below, such as the width and height fields
         * and the item list, are not yet set when this reads the frame.
         */
        private val mountedHeaderSnapshot = NativeMountedItems.captureHeader(this)
        private val filterLeft = filters.left - inner.left

        // Non-static float fields of the dialog, candidates for its width and height slots.
        private val dimensions = GameAccess.getFieldsMatching(dialog, type = Float::class.java)
            .filter { !it.isStatic }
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
    }
}
