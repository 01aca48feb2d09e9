/*
 * Tracks custom panels mounted under host panels so they can be torn down later, with each part
 * recording its host, its component and how far its teardown has got. Parts are added by mount,
 * which builds and inserts a panel while flagged as preparing, or by include and the discovery
 * scans, which pick up children whose plugin is a UiSurfacePart. Release cancels a part's inputs,
 * then unmounts it, and records failures as strings instead of throwing. A part leaves the pending
 * list only when both steps have succeeded, so later release calls can retry the rest.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.getChildrenCopy
import calvavo.ui.input.UiSurfacePart

internal class PickerSubtreeCleanup {
    /**
     * Cancelled and detached only ever turn true on success, and each success clears the matching
     * stored error.
     */
    internal class Part(
        val host: UIPanelAPI,
        var component: UIComponentAPI?
    ) {
        var preparing = false
        /**
         * Set by any release that reaches this part; mount reads it to abort a panel that was
         * closed while it was still being built.
         */
        var retired = false
        var cancelled = false
        var detached = false
        var cancelError: Throwable? = null
        var detachError: Throwable? = null
    }

    private val pending = mutableListOf<Part>()

    val pendingCount: Int
        get() = pending.size

    fun include(
        host: UIPanelAPI,
        component: UIComponentAPI
    ) {
        // Parts are matched by the identity of both host and component, so scanning the same tree
        // again adds nothing twice.
        if (pending.none { it.host === host && it.component === component })
            pending.add(Part(host, component))
    }

    fun mount(
        host: UIPanelAPI,
        factory: () -> CustomPanelAPI,
        insert: (CustomPanelAPI) -> Unit
    ): CustomPanelAPI {
        val part = Part(host, null).also { it.preparing = true }
        pending.add(part)
        try {
            val component = factory()
            part.component = component
            // The part is not removed when this throws, because its component is already set, so
            // the next release still cleans up the panel.
            if (part.retired) error("picker_part_returned_after_close")
            insert(component)
            if (part.retired) error("picker_part_inserted_after_close")
            // Release later unmounts from host, so the component must sit directly under it.
            if (!NativePanelTree.isDirectChild(host, component)) {
                error("picker_part_not_mounted")
            }
            return component
        } finally {
            part.preparing = false
            // The factory failed, so there is nothing to release later.
            if (part.component == null) pending.remove(part)
        }
    }

    fun discoverDirect(host: UIPanelAPI) {
        // Only direct children are checked; nested parts are left to discover.
        getChildrenCopy(host).forEach { child ->
            if (child is CustomPanelAPI && child.plugin is UiSurfacePart) {
                include(host, child)
            }
        }
    }

    fun discover(root: UIPanelAPI) {
        // A false predicate prunes that subtree, and each visited panel registers its
        // UiSurfacePart children.
        val scan = NativePanelTree.findComponent(
            roots = listOf(root),
            maxNodes = 50_000,
            descend = {
                if (it !== root && it is CustomPanelAPI &&
                    it.plugin is UiSurfacePart
                ) {
                    // Never descend into a nested part's subtree.
                    false
                } else if (it !== root && it is UIPanelAPI &&
                    NativePanelTree.discoveryBoundary(it)
                ) {
                    // Discovery boundaries below the root are pruned as well.
                    false
                } else {
                    (it as? UIPanelAPI)?.let { parent ->
                        getChildrenCopy(parent)?.forEach { child ->
                            if (child is CustomPanelAPI &&
                                child.plugin is UiSurfacePart
                            ) {
                                include(parent, child)
                            }
                        }
                    }
                    true
                }
            },
            matches = { false }
        )
        // A partial scan, for example one that hit the node cap, could miss parts, so it throws
        // with the scan's reason.
        if (!scan.complete) {
            error("picker_cleanup_${scan.reason}")
        }
    }

    fun release(retryFailed: Boolean = true): List<String> =
        releaseParts(pending.toList(), retryFailed)

    /**
     * Exactly one pending part must own the component; the same component included under two hosts
     * also throws.
     */
    fun release(component: UIComponentAPI, retryFailed: Boolean = false): List<String> {
        val selected = pending.filter { it.component === component }
        if (selected.size != 1) {
            error("picker_result_root_not_owned")
        }
        return releaseParts(selected, retryFailed)
    }

    private fun releaseParts(
        parts: List<Part>,
        retryFailed: Boolean
    ): List<String> {
        val failures = mutableListOf<String>()
        // Index is the position in the given list, so a single-component release always reports
        // index 0.
        parts.forEachIndexed { index, part ->
            part.retired = true
            if (part.preparing) {
                failures.add("preparing_$index")
                return@forEachIndexed
            }
            val component = checkNotNull(part.component)
            // Without retryFailed, a step that failed once is skipped, but its old error is still
            // reported below.
            if (!part.cancelled && (retryFailed || part.cancelError == null)) {
                runCatching { NativePanelTree.cancelInputs(component) }
                    .onSuccess {
                        part.cancelled = true
                        part.cancelError = null
                    }
                    .onFailure { part.cancelError = it }
            }
            // Detach is attempted even when cancel failed.
            if (!part.detached && (retryFailed || part.detachError == null)) {
                runCatching { NativePanelTree.unmount(part.host, component) }
                    .onSuccess {
                        part.detached = true
                        part.detachError = null
                    }
                    .onFailure { part.detachError = it }
            }
            // For example, a first part whose cancel threw IllegalStateException yields
            // "cancel_0:IllegalStateException" and stays pending.
            part.cancelError?.let { failures.add("cancel_$index:${it.javaClass.simpleName}") }
            part.detachError?.let { failures.add("detach_$index:${it.javaClass.simpleName}") }
        }
        // Retired preparing parts stay here until mount's finally block runs or a later release
        // handles them.
        pending.removeAll { it.cancelled && it.detached }
        return failures
    }
}
