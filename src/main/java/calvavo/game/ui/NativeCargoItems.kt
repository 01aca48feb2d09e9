/*
 * Finds cargo stack views inside UI panel trees and hands them out as handles that recheck
 * themselves. discover walks the roots once to collect grid panels and text fields, then reads
 * each grid's stack views into a Snapshot of Handles. Any failure instead yields an empty Snapshot
 * whose reason names the cause. Handle.current revalidates on every call, and closing the Snapshot
 * drops all handles. interaction separately reports whether a grid is scrolling or holding a
 * picked-up stack.
 */
package calvavo.game.ui

import com.fs.starfarer.api.campaign.CargoStackAPI
import com.fs.starfarer.api.ui.TextFieldAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.util.Collections
import java.util.IdentityHashMap
import calvavo.diagnostics.ui.CargoItemDiagnostics
import calvavo.geometry.LayoutRect

object NativeCargoItems {
    data class ItemRef(
        val owner: UIPanelAPI,
        val grid: UIPanelAPI,
        val component: UIComponentAPI,
        val stack: CargoStackAPI
    )

    /**
     * The reference is cleared as soon as a check fails or throws, so once current returns null it
     * keeps returning null without re-probing.
     */
    class Handle internal constructor(private var reference: ItemRef?) {
        fun current(): ItemRef? {
            val old = reference ?: return null
            val valid = try {
                NativePanelTree.isMountedUnder(old.owner, old.grid) &&
                    NativePanelTree.isDirectChild(old.grid, old.component) &&
                    GameAccess.invoke(old.component, "isExpired") == false &&
                    GameAccess.invoke(old.component, "getStack") === old.stack
            } catch (_: Throwable) {
                false
            }
            if (!valid) reference = null
            return if (valid) old else null
        }

        internal fun cached(): ItemRef? = reference
        internal fun close() {
            reference = null
        }
    }

    /**
     * A snapshot built on failure has no items or text fields, so complete being false also means
     * the lists are empty.
     */
    class Snapshot(
        val items: List<Handle>,
        val gridCount: Int,
        val visited: Int,
        val reason: String? = null,
        val textFields: List<TextFieldAPI> = emptyList()
    ) : AutoCloseable {
        val complete: Boolean
            get() = reason == null

        override fun close() {
            items.forEach(Handle::close)
        }
    }

    class Interaction internal constructor(
        private val grid: UIPanelAPI,
        private val scroller: UIComponentAPI,
        private val transfer: Any
    ) {
        /**
         * Returns null when the intersection throws.
         */
        fun viewport(): LayoutRect? = runCatching { NativeGeometry.intersection(grid, scroller) }.getOrNull()

        /**
         * Any exception while probing counts as not idle, so callers wait rather than act on a
         * grid in an unknown state.
         */
        fun idle(): Boolean = runCatching {
            GameAccess.invoke(scroller, "isScrolling") == false &&
                GameAccess.invoke(transfer, "getPickedUpStack") == null
        }.getOrDefault(false)
    }

    /** True when the value's class or one of its superclasses has the given name. */
    fun named(value: Any, name: String): Boolean = generateSequence(value.javaClass) { it.superclass }.any { it.name == name }

    fun discover(
        roots: List<UIPanelAPI>,
        maxNodes: Int = 65_536,
        maxDepth: Int = 24
    ): Snapshot {
        val grids = mutableListOf<UIPanelAPI>()
        val items = mutableListOf<Handle>()
        val textFields = mutableListOf<TextFieldAPI>()
        var visited = 0
        val result = runCatching {
            // Grids and text fields are collected in a single walk; grid subtrees are not descended into.
            val discovery = NativePanelTree.findComponent(
                roots,
                maxNodes,
                maxDepth,
                { !named(it, GRID) },
                {
                    if (it is UIPanelAPI && named(it, GRID)) grids.add(it)
                    if (it is TextFieldAPI) textFields.add(it)
                    false
                }
            )
            visited = discovery.visited
            check(discovery.complete) { discovery.reason ?: "discovery_incomplete" }
            // Each grid belongs to the first root it is mounted under, and a grid under none of
            // them aborts the whole snapshot.
            grids.forEach { grid ->
                val owner = roots.firstOrNull { NativePanelTree.isMountedUnder(it, grid) }
                    ?: error("grid_detached")
                items.addAll(readItems(owner, grid))
            }
            Snapshot(items.toList(), grids.size, visited, textFields = textFields)
        }.getOrElse { error ->
            items.forEach(Handle::close)
            // Only the listed codes pass through. Anything else becomes native_read_failed plus
            // the exception class, so a ClassCastException yields
            // native_read_failed:ClassCastException.
            val reason = error.message?.takeIf {
                it in setOf("node_budget", "depth_budget", "grid_detached", "invalid_stack", "duplicate_view")
            } ?: "native_read_failed:${error.javaClass.simpleName}"
            // gridCount still reports the grids found before the failure, even though items is
            // empty.
            Snapshot(emptyList(), grids.size, visited, reason)
        }
        // Diagnostics receive every snapshot, whether it succeeded or failed.
        CargoItemDiagnostics.snapshot(result)
        return result
    }

    /**
     * Returns null when either field is missing, has more than one candidate, or the scroller is
     * not a UI component.
     */
    fun interaction(grid: UIPanelAPI): Interaction? = runCatching {
        val scroller = interaction_field(grid, "com.fs.starfarer.ui.g") as? UIComponentAPI ?: return null
        val transfer = interaction_field(grid, "com.fs.starfarer.campaign.ui.trade.F") ?: return null
        Interaction(grid, scroller, transfer)
    }.getOrNull()

    private const val GRID = "com.fs.starfarer.campaign.ui.trade.CargoDataGridView"
    private const val VIEW = "com.fs.starfarer.campaign.ui.trade.CargoStackView"

    private fun readItems(owner: UIPanelAPI, grid: UIPanelAPI): List<Handle> {
        val children = grid.getChildrenCopy().filter { named(it, VIEW) }
        val identities = Collections.newSetFromMap(IdentityHashMap<UIComponentAPI, Boolean>())
        // all stops at the first element that add rejects, so the same view object appearing twice
        // fails the read with duplicate_view.
        check(children.all(identities::add)) { "duplicate_view" }
        return children.mapNotNull { child ->
            // Expired stacks are skipped; otherwise the zero-arg isExpired() must resolve to exactly one method.
            if (GameAccess.invoke(child, "isExpired") == true) return@mapNotNull null
            check(GameAccess.getMethodsMatching(child, "isExpired", 0).size == 1) { "invalid_stack" }
            // A getStack result that is not a CargoStackAPI also fails the whole discovery with
            // invalid_stack rather than skipping the view.
            val stack = GameAccess.invoke(child, "getStack") as? CargoStackAPI
                ?: error("invalid_stack")
            Handle(ItemRef(owner, grid, child, stack))
        }
    }

    /**
     * single() throws unless exactly one instance field has the requested type, and interaction's
     * runCatching turns that into null.
     */
    private fun interaction_field(grid: UIPanelAPI, type: String): Any? = GameAccess.getFieldsMatching(grid, null, null, null, true)
        .filter { !it.isStatic && it.type.name == type }
        .single()
        .get(grid)
}
