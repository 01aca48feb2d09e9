/*
 * Keeps process-wide registries of owners currently showing a detail overlay and of registered
 * modal covers. Input handlers ask these registries whether a close event should be swallowed and
 * whether a component lies beneath a modal. Both maps have weak keys, so a collected owner drops
 * out without being released. Every registry access is synchronized. consumeEscape reads neither
 * map and relies on the caller's flag.
 */
package calvavo.ui.input

import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.childrenCopy
import calvavo.game.ui.parent

/**
 * Singleton coordinator for screen effects that belong to the detail overlay rather than to one widget. Modal covers are
 * owned by their widget and are only consulted here.
 */
object DetailInputOwnership {
    /**
     * Used as a weak set: the stored value is always true.
     */
    private val visibleOwners = WeakHashMap<Any, Boolean>()
    /**
     * The cover is held weakly as well, so a collected cover is skipped rather than kept alive.
     */
    private val modalLayers = WeakHashMap<Any, WeakReference<UIComponentAPI>>()

    @Synchronized
    fun setVisible(owner: Any, visible: Boolean) {
        if (visible) visibleOwners[owner] = true else visibleOwners.remove(owner)
    }

    @Synchronized
    fun hasVisibleDetail(): Boolean = visibleOwners.isNotEmpty()

    /** Forgets every visible owner. */
    @Synchronized
    fun clear() = visibleOwners.clear()

    /** While a detail is visible, consumes the first close event so it does not reach the host. */
    fun consumeEscape(events: List<InputEventAPI>, detailVisible: Boolean): Boolean {
        if (!detailVisible) return false
        // Only the first matching close event is consumed; any later ones still pass through.
        val event = events.firstOrNull(InputActions::close) ?: return false
        event.consume()
        return true
    }

    @Synchronized
    fun registerModal(owner: Any, surface: UIComponentAPI) { modalLayers[owner] = WeakReference(surface) }

    @Synchronized
    fun releaseModal(owner: Any) { modalLayers.remove(owner) }

    /**
     * True when a visible, mounted modal cover lies over [context]: either [context] is the cover's host, or its branch
     * under the host comes before the cover. Content inside the cover is never blocked.
     */
    @Synchronized
    fun blockedByModal(context: UIComponentAPI): Boolean = modalLayers.values.any { reference ->
        val cover = reference.get() ?: return@any false
        val host = cover.parent ?: return@any false
        // A cover that is not a panel never blocks anything.
        val coverPanel = cover as? UIPanelAPI ?: return@any false
        if (NativePanelTree.isMountedUnder(coverPanel, context)) return@any false
        when {
            // A fully transparent cover blocks nothing, and neither does a cover the tree check
            // finds detached from its host.
            cover.opacity <= 0f || !NativePanelTree.isMountedUnder(host, cover) -> false
            context === cover -> false
            context === host -> true
            !NativePanelTree.isMountedUnder(host, context) -> false
            else -> {
                val contextBranch = NativePanelTree.directChildContaining(host, context) ?: return@any false
                val children = host.childrenCopy
                // Sibling order decides the result. With host children [A, cover, B], content
                // inside A is blocked and content inside B is not.
                children.indexOfFirst { it === contextBranch } < children.indexOfFirst { it === cover }
            }
        }
    }
}
