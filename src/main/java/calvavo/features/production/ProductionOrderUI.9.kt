/*
 * Holds production-order UI helper types: a private record of one mounted panel's widgets,
 * changeable state and callbacks, a tracker that holds owners back until their blockers leave a
 * child list, and a weakly held identity key. The tracker is filled by remember, polled by
 * released and emptied by clear.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.TagDisplayAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import calvavo.geometry.LayoutRect
import calvavo.search.SearchInputState
import calvavo.ui.style.UiColorStyle

object ProductionOrderUI {
    /**
     * The var fields (sources, applied, rows, layout, sourceContent) are the only ones that can
     * change after mounting.
     */
    private data class Mounted(
        val panel: CustomPanelAPI,
        val rect: LayoutRect,
        var sources: ProductionOrderSourceTags.Snapshot,
        val search: SearchInputState,
        val table: UIPanelAPI,
        var applied: String,
        var rows: List<Int>?,
        var layout: ProductionOrderLayoutPlan,
        val renderKey: Pair<String, UiColorStyle>,
        val tags: TagDisplayAPI,
        val page: ProductionOrderPageView.Prepared,
        val sourceChrome: ProductionOrderSourceView.Chrome,
        var sourceContent: ProductionOrderSourceView.Content,
        val buildSource: (ProductionOrderSourceTags.Snapshot) -> ProductionOrderSourceView.Content,
        val syncSelectionGroups: (ProductionOrderSourceTags.Snapshot) -> List<String>,
        val nativePresentation: ProductionOrderSourceTags.PresentationLease?,
        val tableViewport: ProductionOrderTableViewport?,
        val tableWidth: ProductionOrderTableWidth?,
        val horizontal: ProductionOrderLayout.WidthPlan?,
        val surface: ProductionOrderSidebarHost,
        val reflow: (ProductionOrderLayoutPlan) -> Boolean
    )

    class OcclusionRetry {
        /**
         * Owners are weak map keys and blockers are WeakReferences, so the tracker keeps neither
         * alive.
         */
        private val pending = WeakHashMap<Any, List<WeakReference<Any>>>()

        fun waiting(owner: Any): Boolean = pending.containsKey(owner)

        fun remember(owner: Any, blockers: List<Any>) {
            pending[owner] = blockers.map(::WeakReference)
        }

        // The owner is released once none of its still-alive blockers is among the children.
        fun released(owner: Any, children: List<Any?>): Boolean {
            // An owner that was never remembered returns false, not true.
            val refs = pending[owner] ?: return false
            val stillBlocked = refs.any { ref ->
                val blocker = ref.get() ?: return@any false
                // Matching is by identity, so an equal but distinct child does not block.
                children.any { it === blocker }
            }
            if (stillBlocked) return false
            // For example, with blockers A and B and children [A], the owner stays blocked; once A
            // is gone this returns true and drops the entry, so a second call returns false.
            pending.remove(owner)
            return true
        }

        fun clear() {
            pending.clear()
        }
    }

    // Equal only to itself or to a wrapper around the same still-alive object.
    class WeakIdentity(value: Any) {
        private val ref = WeakReference(value)
        /**
         * The hash is taken at construction, so it stays stable after the target is collected.
         */
        private val hash = System.identityHashCode(value)
        override fun hashCode() = hash
        override fun equals(other: Any?) = this === other ||
            other is WeakIdentity && ref.get() != null && ref.get() === other.ref.get()
    }

}
