/*
 * Tracks, per picker dialog, the native list last laid out and a remembered sidebar scroll offset,
 * both in weakly keyed maps so dialogs that are no longer referenced can drop out. retainedFrame
 * decides whether the Frame cached in the picker session still matches the live panel tree before
 * it is reused, and reports the first failed check as a short reason code. The other helpers walk
 * panel subtrees breadth-first, hit-test the header band at the top of the inner panel, read typed
 * values from list item tooltips, and pass mounted weapon and wing lookups to NativeMountedItems.
 */
package calvavo.features.picker

import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.game.ui.GameAccess
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.childrenCopy
import calvavo.game.ui.left
import calvavo.game.ui.top
import calvavo.game.ui.width
import calvavo.geometry.LayoutRect
import calvavo.geometry.RectGeometry
import java.lang.ref.WeakReference
import java.util.ArrayDeque
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap

object NativePicker {
    /**
     * The list is held weakly as well, so a cleared reference reads as null and fails the identity
     * check in retainedFrame.
     */
    internal val laidOutList = WeakHashMap<UIPanelAPI, WeakReference<UIComponentAPI>>()
    private val sidebarScroll = WeakHashMap<UIPanelAPI, Float>()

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

    data class Entry<T>(val component: Any, val value: T?)
    data class Frame(
        val inner: UIPanelAPI,
        val visibleList: UIPanelAPI,
        val list: UIComponentAPI,
        val filters: UIComponentAPI,
        val listWidth: Float,
        val listHeight: Float,
        val headerHeight: Float,
    )

    data class RetainedGeometry(
        val surfaces: List<RetainedSurface>,
    )

    /**
     * innerChild marks a surface that retainedFrame requires to be an immediate child of the inner
     * panel.
     */
    data class RetainedSurface(
        val component: WeakReference<UIComponentAPI>,
        val innerChild: Boolean,
    )
}
