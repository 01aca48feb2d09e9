/*
 * Computes and checks incremental changes to a UI node tree between revisions. reviseContents
 * stamps a new content revision on bound external and managed nodes and reports which keys
 * changed. validate compares such an update with the previous layout plan, using the payload
 * fingerprint to find real changes, and checks them against the declared changed and replacement
 * keys. It also reports button actions whose identity is disturbed, and returns a plan that reuses
 * the old geometry when all changes are text or button state. affected widens a change set to
 * nodes whose geometry differs between two plans, and canReplace tells whether a subtree can be
 * rebuilt without a node keeping its own state.
 */
package calvavo.ui.controls

import calvavo.api.ui.UiButtonAppearance
import calvavo.api.ui.UiNode
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription
import calvavo.api.ui.UiTreeUpdate
import calvavo.ui.layout.UiTreePlacement
import calvavo.ui.layout.UiTreePlan

object UiTreeChanges {
    /**
     * Result of validate: actual holds keys whose payload really differs, including added and
     * removed keys; statePlan is non-null only when every change is a state-only edit.
     */
    class Validated(
        val actual: Set<String>,
        val invalidatedActions: Set<String>,
        val statePlan: UiTreePlan?
    )

    /**
     * When previous is the same object as description, only keys of nodes bound to bindingIds are
     * reported; a distinct previous tree makes every key of both trees part of the change set.
     */
    fun reviseContents(
        description: UiTreeDescription,
        revision: Long,
        bindingIds: Set<String>,
        previous: UiTreeDescription = description
    ): UiTreeUpdate {
        require(bindingIds.isNotEmpty()) { "ui_tree_content_bindings_empty" }
        /**
         * Previous nodes indexed by key, so unbound nodes can carry over their earlier
         * contentRevision.
         */
        val previousNodes = mutableMapOf<String, UiNode>()
        fun indexPrevious(node: UiNode) {
            previousNodes[node.key] = node
            node.children.forEach(::indexPrevious)
        }
        indexPrevious(previous.root)
        val keys = linkedSetOf<String>()
        val found = linkedSetOf<String>()
        /**
         * For example, with bindingIds {"a"} and revision 7, an External bound to "a" gets
         * contentRevision 7, while one bound to "b" whose previous node under the same key had the
         * same binding and mode at revision 3 keeps 3.
         */
        fun revise(node: UiNode): UiNode = when (node) {
            is UiNode.External -> if (node.bindingId in bindingIds) {
                keys += node.key
                found += node.bindingId
                UiNodes.external(node.key, node.bindingId, revision, node.mode, node.style, node.visibility)
            } else {
                val old = previousNodes[node.key] as? UiNode.External
                // The old revision is carried over only if binding and mode are unchanged;
                // otherwise the node keeps the revision it already has.
                if (old == null || old.bindingId != node.bindingId || old.mode != node.mode) node
                else UiNodes.external(node.key, node.bindingId, old.contentRevision, node.mode, node.style, node.visibility)
                    ?: node
            }
            is UiNode.Managed -> if (node.bindingId in bindingIds) {
                keys += node.key
                found += node.bindingId
                UiNodes.managed(node.key, node.bindingId, revision, node.style, node.visibility)
            } else {
                val old = previousNodes[node.key] as? UiNode.Managed
                if (old == null || old.bindingId != node.bindingId) node
                else UiNodes.managed(node.key, node.bindingId, old.contentRevision, node.style, node.visibility)
                    ?: node
            }
            is UiNode.Group -> UiNode.Group(
                node.key,
                node.kind,
                node.children.map(::revise),
                node.tracks,
                node.style,
                node.visibility,
                node.sizing,
                node.cellSizing
            )
            is UiNode.Padding -> UiNode.Padding(
                node.key,
                revise(node.child),
                node.style,
                node.visibility
            )
            is UiNode.Scroll -> UiNode.Scroll(
                node.key,
                revise(node.child),
                node.style,
                node.visibility
            )
            else -> node
        }
        val root = revise(description.root)
        /**
         * found only collects ids taken from bindingIds, so equality fails exactly when some
         * requested binding is absent from the tree.
         */
        require(found == bindingIds) { "ui_tree_content_binding_missing" }
        /**
         * Reference comparison: a separately supplied previous tree marks all old and new keys,
         * covering both removed and added nodes.
         */
        if (previous !== description) {
            keys += previousNodes.keys
            fun include(node: UiNode) {
                keys += node.key
                node.children.forEach(::include)
            }
            include(root)
        }
        return UiTreeUpdate(UiTreeDescription(revision, root), keys)
    }

    /**
     * Fingerprint used by samePayload and validate; it leaves out the key, and children appear
     * only as their keys. An edit inside a child therefore shows on the child alone, while adding,
     * removing or reordering children changes the parent.
     */
    private fun payload(node: UiNode): List<Any?> {
        val own: List<Any?> = when (node) {
            is UiNode.Group -> listOf(node.kind, node.tracks, node.sizing, node.cellSizing)
            is UiNode.Text -> listOf(
                node.text, node.role, node.appearance, node.color, node.highlights.map { it.text to it.color }
            )
            is UiNode.Button -> listOf(
                node.label, node.actionId, node.enabled, node.selected, node.appearance,
                node.tooltip, node.icon, node.textStyle.fontPath,
                node.textStyle.highlights.map { it.text to it.color }, node.textStyle.highlightMatch, node.cutStyle
            )
            is UiNode.External -> listOf(node.bindingId, node.contentRevision, node.mode)
            is UiNode.Managed -> listOf(node.bindingId, node.contentRevision)
            else -> emptyList()
        }
        // The class comes first, so nodes of different types never compare equal even when their
        // own fields match.
        return listOf(
            node.javaClass, node.style, node.visibility, node.children.map(UiNode::key)
        ) + own
    }

    fun samePayload(before: UiNode, after: UiNode): Boolean =
        before.key == after.key && payload(before) == payload(after)

    /**
     * Returns true only if nothing in the before subtree survives with its own state. A node
     * survives when it is not itself replaced, still exists and is visible in both plans with the
     * same class, and keeps its button actionId or its external or managed binding, mode and
     * contentRevision.
     */
    fun canReplace(before: UiTreePlacement, after: UiTreePlan, replacements: Set<String>): Boolean {
        fun retained(placement: UiTreePlacement): Boolean {
            if (placement.node.key in replacements) return false
            val next = after.byKey[placement.node.key] ?: return false
            if (!placement.visible || !next.visible || placement.node.javaClass != next.node.javaClass) {
                return false
            }
            val ownState = when (val old = placement.node) {
                is UiNode.Button -> (next.node as? UiNode.Button)?.actionId == old.actionId
                is UiNode.External -> (next.node as? UiNode.External).let {
                    it != null && it.bindingId == old.bindingId && it.mode == old.mode &&
                        it.contentRevision == old.contentRevision
                }
                is UiNode.Managed -> (next.node as? UiNode.Managed).let {
                    it != null && it.bindingId == old.bindingId && it.contentRevision == old.contentRevision
                }
                else -> false
            }
            // Other node types hold no state of their own, so they count as surviving only through
            // a surviving descendant.
            return ownState || placement.children.any(::retained)
        }
        return !retained(before)
    }

    /**
     * Key, style and visibility must match. Buttons may differ in enabled, selected and highlight
     * settings, and in label only under the rule below. Text nodes may differ only in color and
     * highlights, and every other node type is never compatible.
     */
    fun stateCompatible(before: UiNode, after: UiNode): Boolean =
        before.key == after.key && before.style == after.style &&
            before.visibility == after.visibility && when {
                // A label may only change on icon-less filter or luna buttons.
                before is UiNode.Button && after is UiNode.Button -> (
                    before.label == after.label ||
                        before.icon == null &&
                        before.appearance in setOf(
                            UiButtonAppearance.FILTER,
                            UiButtonAppearance.LUNA
                        )
                    ) &&
                    before.actionId == after.actionId &&
                    before.appearance == after.appearance &&
                    before.tooltip == after.tooltip &&
                    before.icon == after.icon &&
                    before.textStyle.fontPath == after.textStyle.fontPath &&
                    before.cutStyle == after.cutStyle
                before is UiNode.Text && after is UiNode.Text ->
                    before.text == after.text &&
                        before.role == after.role &&
                        before.appearance == after.appearance
                else -> false
            }

    /**
     * Starts from actual and adds each key whose placement is missing from the other plan or
     * differs in visibility, bounds or content size, together with every ancestor of such a key.
     */
    fun affected(
        before: UiTreePlan,
        after: UiTreePlan,
        actual: Set<String>
    ): Set<String> {
        val result = actual.toMutableSet()
        fun geometry(a: UiTreePlacement, b: UiTreePlacement): Boolean =
            a.visible == b.visible &&
                a.bounds.x == b.bounds.x &&
                a.bounds.y == b.bounds.y &&
                a.bounds.width == b.bounds.width &&
                a.bounds.height == b.bounds.height &&
                a.contentWidth == b.contentWidth &&
                a.contentHeight == b.contentHeight

        // For example, if a child moves from x=10 to x=20, the child is marked, and the returned
        // flag marks each ancestor up to the root.
        fun visit(value: UiTreePlacement, other: UiTreePlan): Boolean {
            var changed = value.node.key in actual ||
                other.byKey[value.node.key]?.let { geometry(value, it) } != true
            for (child in value.children) {
                // visit is evaluated before the ||, so every child is walked even after changed is
                // already true.
                changed = visit(child, other) || changed
            }
            if (changed) result += value.node.key
            return changed
        }
        // Two passes: the first catches nodes missing from after, the second nodes missing from
        // before.
        visit(before.root, after)
        visit(after.root, before)
        return result
    }

    /**
     * Checks an update against the plan it modifies and fails with require on unknown changed
     * keys, on replacements absent from either tree or nested under one another, and on real
     * changes that are neither declared nor under a replacement.
     */
    fun validate(before: UiTreePlan, update: UiTreeUpdate): Validated {
        val next = mutableMapOf<String, UiNode>()
        val parents = mutableMapOf<String, String?>()
        fun index(node: UiNode, parent: String?) {
            next[node.key] = node
            parents[node.key] = parent
            for (child in node.children) index(child, node.key)
        }
        index(update.description.root, null)
        val oldParents = mutableMapOf<String, String?>()
        fun indexOld(node: UiTreePlacement, parent: String?) {
            oldParents[node.node.key] = parent
            for (child in node.children) indexOld(child, node.node.key)
        }
        indexOld(before.root, null)
        val keys = before.byKey.keys + next.keys
        require(update.changedKeys.all(keys::contains)) { "ui_tree_unknown_changed_key" }
        require(update.replacementKeys.all { before.byKey.containsKey(it) && next.containsKey(it) }) {
            "ui_tree_replacement_requires_stable_root"
        }
        // True when a strict ancestor of key in the given parent map is a replacement; key itself
        // is not tested.
        fun covered(key: String, ancestry: Map<String, String?>): Boolean {
            var parent = ancestry[key]
            while (parent != null) {
                if (parent in update.replacementKeys) return true
                parent = ancestry[parent]
            }
            return false
        }
        require(update.replacementKeys.none { covered(it, oldParents) || covered(it, parents) }) {
            "ui_tree_overlapping_replacements"
        }
        // Keys added, removed or with a differing payload.
        val actual = keys.filterTo(linkedSetOf()) { key ->
            val old = before.byKey[key]?.node
            val new = next[key]
            old == null || new == null || payload(old) != payload(new)
        }
        // An undeclared real change is allowed only if a replacement lies above it in the new or
        // old tree.
        require(actual.all { it in update.changedKeys || covered(it, parents) || covered(it, oldParents) }) {
            "ui_tree_undeclared_change"
        }
        // Identity changes: added or removed keys, class or visibility changes and reparenting,
        // plus every replacement key.
        val identityChanges = keys.filterTo(hashSetOf()) { key ->
            val old = before.byKey[key]?.node
            val new = next[key]
            old == null || new == null ||
                old.javaClass != new.javaClass ||
                old.visibility != new.visibility ||
                oldParents[key] != parents[key]
        } + update.replacementKeys
        // Unlike covered, this also tests key itself.
        fun crossed(key: String, ancestry: Map<String, String?>): Boolean {
            var current: String? = key
            while (current != null) {
                if (current in identityChanges) return true
                current = ancestry[current]
            }
            return false
        }
        // A button's action is invalidated if it changed, or if it or an ancestor changed identity
        // in either tree, for example a button whose parent group was moved under another parent.
        val actions = keys.filterTo(linkedSetOf()) { key ->
            if (before.byKey[key]?.node !is UiNode.Button && next[key] !is UiNode.Button) return@filterTo false
            key in actual ||
                crossed(key, oldParents) ||
                crossed(key, parents)
        }
        // stateCompatible allows some label changes, but the extra label comparison still rejects
        // them, so any label change leaves statePlan null. The equal key sets make the getValue
        // calls succeed.
        val statesOnly = update.replacementKeys.isEmpty() &&
            before.byKey.keys == next.keys &&
            actual.all { key ->
                stateCompatible(before.byKey.getValue(key).node, next.getValue(key)) &&
                    (before.byKey.getValue(key).node as? UiNode.Button)?.label ==
                    (next.getValue(key) as? UiNode.Button)?.label
            }
        return Validated(
            actual,
            actions,
            if (!statesOnly) null else {
                // Keeps each old placement's bounds, visibility, lines and content size but puts
                // in the new node. The shape matches the old plan because any child-list change
                // puts a group in actual, and groups never pass stateCompatible.
                fun project(value: UiTreePlacement): UiTreePlacement = UiTreePlacement(
                    next.getValue(value.node.key),
                    value.bounds,
                    value.visible,
                    value.children.map(::project),
                    value.lines,
                    value.contentWidth,
                    value.contentHeight
                )
                // The plan takes the update's revision but keeps the old budget.
                UiTreePlan(update.description.revision, project(before.root), budget = before.budget)
            }
        )
    }
}
