/*
 * Reorders a panel's children by object identity so that a chosen group ends up as the topmost
 * children in a given order, then checks the result and throws when it does not hold.
 * orderLocalChildren does the core work. It first tries a relative-layer method found through
 * GameAccess, then a bring-to-top-within-itself method, and finally brings each component to the
 * top while putting back the siblings that sat above the host's branch under the outermost
 * ancestor. reconcileSurfaceOrder gives it UiSurfacePart panels sorted by layerPriority.
 * orderAbovePersistentSiblings uses planRelativeOrder to raise one component above given siblings.
 * All matching uses === or identity sets, never equals.
 */
package calvavo.game.ui

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.PositionAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.util.Collections
import java.util.IdentityHashMap
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.ui.input.CtrlState
import calvavo.ui.input.UiSurfacePart

internal object NativeLayerOrder {

    /**
     * Passes only when every ordered component appears exactly once in the host's current children
     * and the last ordered.size children match ordered item by item. Otherwise it optionally logs
     * the before, expected and after lists, then always throws.
     */
    private fun verifyLocal(
        host: UIPanelAPI,
        before: List<UIComponentAPI>,
        ordered: List<UIComponentAPI>,
    ) {
        val after = host.getChildrenCopy()
        val present = ordered.all { component -> after.count { it === component } == 1 }
        val adjacent = identityOrder(after.takeLast(ordered.size), ordered)
        if (present && adjacent) return
        if (RefitSettings.dumpUiDiagnostics) {
            val identities = Collections.newSetFromMap(IdentityHashMap<UIComponentAPI, Boolean>())
            // Builds one identity-deduplicated list across all three lists, so a component gets
            // the same "identity" number in each logged row.
            val allComponents = (before + after + ordered).filter { identities.add(it) }

            fun describe(rows: List<UIComponentAPI>) = rows.take(48).map { component ->
                linkedMapOf(
                    "identity" to allComponents.indexOfFirst { it === component },
                    "type" to component.javaClass.name,
                    "plugin" to (component as? CustomPanelAPI)?.plugin?.javaClass?.name,
                )
            }

            RFDebugLog.event(
                "picker_layer",
                "local_order_failure",
                linkedMapOf(
                    "ctrlHeld" to CtrlState.held,
                    "altHeld" to CtrlState.altHeld,
                    "altRevision" to CtrlState.altPressRevision,
                    "before" to describe(before),
                    "expected" to describe(ordered),
                    "after" to describe(after),
                    "beforeCount" to before.size,
                    "afterCount" to after.size,
                ),
            )
        }
        throw IllegalStateException("local_layer_order_unresolved")
    }

    /**
     * Strict positional identity match. A size mismatch fails at once, so for example a tail of
     * two children never matches three expected components.
     */
    private fun identityOrder(actual: List<UIComponentAPI>, expected: List<UIComponentAPI>): Boolean =
        actual.size == expected.size && actual.indices.all { actual[it] === expected[it] }

    /**
     * Fails with IllegalStateException when ordered lists the same object twice, or when a
     * component is missing from children or appears in it more than once.
     */
    private fun requireUnique(children: List<UIComponentAPI>, ordered: List<UIComponentAPI>) {
        val identities = Collections.newSetFromMap(IdentityHashMap<UIComponentAPI, Boolean>())
        val unique = ordered.all { component ->
            identities.add(component) && children.count { it === component } == 1
        }
        if (!unique) error("duplicate_component_mount")
    }

    /**
     * Returns false for an empty list, for no present components, or when they already form the
     * tail. Otherwise each bringComponentToTop moves one component to the top, so the last present
     * item ends up topmost and the list order becomes the final top order.
     */
    private fun promoteWithAncestors(host: UIPanelAPI, components: List<UIComponentAPI>): Boolean {
        if (components.isEmpty()) return false
        val children = host.getChildrenCopy()
        val present = components.filter { component -> children.any { it === component } }
        requireUnique(children, present)
        if (present.isEmpty() || identityOrder(children.takeLast(present.size), present)) return false

        NativePositionBatch.run(listOf(host.position)) {
            present.forEach(host::bringComponentToTop)
        }
        return true
    }

    fun reconcileSurfaceOrder(host: UIPanelAPI): Boolean {
        val children = host.getChildrenCopy()
        // sortedBy is ascending and stable, so the part with the highest layerPriority is placed
        // last, which is topmost. Equal priorities keep their current child order.
        val parts = children
            .filterIsInstance<CustomPanelAPI>()
            .filter { it.plugin is UiSurfacePart }
            .sortedBy { (it.plugin as UiSurfacePart).layerPriority }
        // Example: children [N1, P(5), N2, P(1)] give parts [P(1), P(5)] and firstOwn = 1, so
        // nativeAbove is [N2] and the target tail is [P(1), P(5), N2]. N1 stays below.
        val firstOwn = children.indexOfFirst { child -> parts.any { it === child } }
        if (firstOwn < 0) return false
        val nativeAbove = children.drop(firstOwn + 1).filter { child -> parts.none { it === child } }

        // 自有部件按优先级排序；原本位于其上方的原生控件保持在其上方
        val changed = orderLocalChildren(host, parts, nativeAbove)
        // runCatching keeps a logging failure from changing the returned result once the reorder
        // has already happened.
        if (changed && RefitSettings.dumpUiDiagnostics) runCatching {
            RFDebugLog.event(
                "picker_layer",
                "scope_order",
                mapOf(
                    "host" to host.javaClass.name,
                    "partCount" to parts.size,
                    "nativeAboveCount" to nativeAbove.size,
                    "nativeAbove" to nativeAbove.take(24).map { child ->
                        mapOf(
                            "index" to children.indexOfFirst { it === child },
                            "type" to child.javaClass.name,
                            "plugin" to (child as? CustomPanelAPI)?.plugin?.javaClass?.name,
                        )
                    },
                    "policy" to "unknown-native-above-owned-group",
                    "priorities" to parts.take(24).map { (it.plugin as UiSurfacePart).layerPriority },
                ),
            )
        }
        return changed
    }

    fun orderLocalChildren(
        host: UIPanelAPI,
        components: List<UIComponentAPI>,
        higherLocal: List<UIComponentAPI> = emptyList(),
    ): Boolean {
        val children = host.getChildrenCopy()
        val present = components.filter { component -> children.any { it === component } }
        // Higher entries are kept only when they are current children and not already in present,
        // so requireUnique cannot fail on overlap between the two lists.
        val höhere = higherLocal.filter { component ->
            children.any { it === component } && present.none { it === component }
        }
        val ordered = present + höhere
        requireUnique(children, ordered)
        // Only present components are required. If none of them is mounted, nothing moves, even
        // when higher entries exist.
        if (present.isEmpty() || identityOrder(children.takeLast(ordered.size), ordered)) return false

        // This strategy is used only when exactly one matching two-argument method exists and
        // every child is an instance of each of its types, because it is invoked on arbitrary
        // child pairs below.
        val relativeLayer = GameAccess.getMethodsMatching(host, "ensureCompRendersAbove", 2)
            .singleOrNull()
            ?.takeIf { method ->
                children.all { child -> method.types.all { it.isInstance(child) } }
            }
        val invalidateCopy = GameAccess.getMethodsMatching(host, "setNeedToCopy", 1).singleOrNull()
        if (relativeLayer != null && invalidateCopy != null) {
            // 相邻对 (lower, upper) 依次记录为 upper 位于 lower 之上，自有组排在最后
            val finalRelations = children.filterNot { child ->
                ordered.any { it === child }
            } + ordered
            // Example: children [A, B, C] with ordered [B] give the chain [A, C, B] and the calls
            // (C over A) and (B over C).
            finalRelations.zipWithNext().forEach { (lower, upper) ->
                relativeLayer.invoke(host, upper, lower)
            }
            // Called with true after all relations are recorded and before verifyLocal reads the
            // children again.
            invalidateCopy.invoke(host, true)
            verifyLocal(host, children, ordered)
            return true
        }

        val bringWithinItself = GameAccess.getMethodsMatching(host, "bringToTopWithinItself", 1)
            .singleOrNull()
            ?.takeIf { method ->
                ordered.all { component -> method.types.single().isInstance(component) }
            }
        if (bringWithinItself != null) {
            NativePositionBatch.run(listOf(host.position)) {
                ordered.forEach { component -> bringWithinItself.invoke(host, component) }
            }
            verifyLocal(host, children, ordered)
            return true
        }

        // 找到宿主最外层的祖先；提升期间暂停从宿主到该祖先的全部位置
        var ultimateVectorRoot: UIComponentAPI = host
        val seenVector = Collections.newSetFromMap(IdentityHashMap<UIComponentAPI, Boolean>())
        seenVector += ultimateVectorRoot
        // Climbs at most 24 parents. A null parent or one already seen leaves the root where it
        // is, so a cycle cannot loop.
        repeat(24) {
            val parent = ultimateVectorRoot.parent ?: return@repeat
            if (!seenVector.add(parent)) return@repeat
            ultimateVectorRoot = parent
        }
        val branch = if (ultimateVectorRoot === host) null
        else NativePanelTree.directChildContaining(ultimateVectorRoot as UIPanelAPI, host)
        if (ultimateVectorRoot !== host && branch == null) {
            error("root_branch_identity_unresolved")
        }
        // Captured before any promotion: the root-level siblings that were above the branch.
        // Promoting the host's components may lift the branch over them.
        val higherVectorSiblings = branch?.let { anchor ->
            val root = ultimateVectorRoot as UIPanelAPI
            val rootChildren = root.getChildrenCopy()
            val index = rootChildren.indexOfFirst { it === anchor }
            if (index < 0) emptyList() else rootChildren.drop(index + 1)
        }.orEmpty()

        // Collects the host's position and each ancestor's position up to and including the root,
        // capped at 24 ancestors, for the batch below.
        val positions = mutableListOf<PositionAPI>()
        positions += host.position
        var ancestor: UIPanelAPI? = host.parent
        repeat(24) {
            val current = ancestor ?: return@repeat
            positions += current.position
            ancestor = if (current === ultimateVectorRoot) null else current.parent
        }

        // 提升后把原本位于分支之上的根层兄弟放回分支上方
        return NativePositionBatch.run(positions) {
            // The result is the block's value, so the caller learns whether promoteWithAncestors
            // actually moved anything.
            val rootMoved = promoteWithAncestors(host, ordered)
            if (branch != null) {
                restoreHigherSiblings(branch, higherVectorSiblings)
            }
            verifyLocal(host, children, ordered)
            rootMoved
        }
    }

    /**
     * 把组件放到给定常驻兄弟之上，并校验其余兄弟的相对顺序未被改变。
     */
    fun orderAbovePersistentSiblings(
        component: UIComponentAPI,
        persistentSiblings: Collection<UIComponentAPI>,
    ): Boolean {
        // Returns false when the component has no parent or planRelativeOrder finds nothing to do.
        // Every check after the reorder throws instead of returning false.
        val host = component.parent ?: return false
        val children = host.getChildrenCopy()
        val operations = planRelativeOrder(children, component, persistentSiblings) ?: return false
        orderLocalChildren(host, operations)
        val after = host.getChildrenCopy()
        val index = after.indexOfFirst { it === component }
        // Persistent siblings that were not children before are ignored. Each of the others must
        // now sit below the component.
        val ordered = index >= 0 && persistentSiblings
            .filter { sibling -> children.any { it === sibling } }
            .all { sibling -> after.indexOfFirst { it === sibling } in 0 until index }
        if (!ordered) error("relative_layer_order_unresolved")
        // Every child that is neither the component nor persistent must keep its previous relative
        // order.
        val otherExpected = children.filter { child ->
            child !== component && persistentSiblings.none { it === child }
        }
        val otherAfter = after.filter { child -> otherExpected.any { it === child } }
        if (!identityOrder(otherAfter, otherExpected)) {
            error("transient_layer_order_changed")
        }
        // Non-persistent children that were above the component must still be above its new index.
        val previousAbove = children
            .dropWhile { it !== component }
            .drop(1)
            .filter { child -> persistentSiblings.none { it === child } }
        val stayingAbove = previousAbove.all { sibling ->
            after.indexOfFirst { it === sibling } > index
        }
        if (!stayingAbove) error("transient_layer_overtaken")
        return true
    }

    internal fun restoreHigherSiblings(anchor: UIComponentAPI, previouslyHigher: List<UIComponentAPI>) {
        // A detached anchor has no root, so nothing is restored. Each previously higher sibling
        // must still share the anchor's parent, or the call throws.
        val root = anchor.parent ?: return
        previouslyHigher.forEach { upper ->
            if (upper.parent !== root) error("previously_higher_sibling_detached")
            // 把旧上方兄弟重新放到锚点上方
            orderAbovePersistentSiblings(upper, listOf(anchor))
        }
        val rootChildren = root.getChildrenCopy()
        val anchorIndex = rootChildren.indexOfFirst { it === anchor }
        // Final check that every restored sibling now sits above the anchor in the root's
        // children.
        val ordered = anchorIndex >= 0 && previouslyHigher.all { upper ->
            rootChildren.indexOfFirst { it === upper } > anchorIndex
        }
        if (!ordered) error("root_layer_restore_unresolved")
    }

    /**
     * Returns the list to move to the tail: the component, followed by the non-persistent children
     * that were above it, in their current order. Example: children [S, C, T1, P, T2] with
     * persistent {P} give [C, T1, T2], which leaves [S, P, C, T1, T2].
     */
    internal fun planRelativeOrder(
        children: List<UIComponentAPI>,
        component: UIComponentAPI,
        persistentSiblings: Collection<UIComponentAPI>,
    ): List<UIComponentAPI>? {
        val componentIndex = children.indexOfFirst { it === component }
        // A missing component, or one that is already last, needs no plan.
        if (componentIndex < 0 || componentIndex == children.lastIndex) return null
        val persistent = Collections.newSetFromMap(IdentityHashMap<UIComponentAPI, Boolean>())
        persistent += persistentSiblings
        val trailing = children.drop(componentIndex + 1)
        // 后方没有常驻兄弟时无需调整
        if (trailing.none { persistent.contains(it) }) return null
        return listOf(component) +
            trailing.filterNot { persistent.contains(it) }
    }
}
