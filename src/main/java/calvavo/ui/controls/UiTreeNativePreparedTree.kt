/*
 * Wraps a native panel tree built for one planned subtree and drives it through the UiPreparedTree
 * contract. Lifecycle calls (activate, published, deactivate, reactivate) flip shared flag
 * holders, forward to live leases and to the current content of every fragment slot, then resync
 * availability through the backend. Updates are two-phase: updateKind compares the stored plan
 * root with a new plan and picks REPLACE, KEEP, CONTENT, CONTAINER or STATE, allowsUpdate vets
 * that choice, and prepareUpdate builds a change object with staged fragments and child proposals.
 * Text and button changes that fit existing widgets are written straight into the labels by
 * updateStates. The Ref holders, maps and fragment lists are shared with the backend and with the
 * returned change, so a write through any of them is seen by all.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.LabelAPI
import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiNode
import calvavo.api.ui.UiTreeBindings
import calvavo.api.ui.UiTreeDriveMode
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.ui.layout.ItemCardLayout
import calvavo.ui.layout.UiTreePlan
import calvavo.ui.style.Typography

/**
 * Mutable state lives in Ref holders rather than fields so the backend, fragment factories and
 * PrepareUpdateChange can read and replace the same values. The requested enabled and visible
 * flags are kept apart from enabledState, which deactivate clears without losing the request.
 * currentPlan always holds a subtree whose root is this tree's node. lastReplacementRefusal
 * remembers the last logged refusal tuple so a repeated refusal is not logged twice.
 */
internal class UiTreeNativePreparedTree(
    private val requestedEnabledState: Ref.BooleanRef,
    private val requestedVisibleState: Ref.BooleanRef,
    private val enabledState: Ref.BooleanRef,
    private val activatedState: Ref.BooleanRef,
    private val actions: LinkedHashMap<String, UiTreeNativeBackend.ActionControl>,
    private val leases: List<UiTreeNativeBackend.LiveLease>,
    private val fragments: LinkedHashMap<String, UiTreeNativeBackend.FragmentSlot>,
    private val presentedState: Ref.BooleanRef,
    private val root: CustomPanelAPI,
    private val backend: UiTreeNativeBackend,
    private val currentPlan: Ref.ObjectRef<UiTreePlan>,
    private val texts: LinkedHashMap<String, List<LabelAPI>>,
    private val scrolls: LinkedHashMap<String, UiTreeNativeBackend.ScrollControl>,
    private val stagedFragments: MutableList<UiTreeNativeBackend.FragmentSlot>,
    private val retiredFragments: MutableList<UiTreeNativeBackend.FragmentSlot>,
    private val currentBudget: Ref.ObjectRef<UiBudget>,
    private val containerSurface: Ref.ObjectRef<CustomPanelAPI?>,
    private val lastReplacementRefusal: Ref.ObjectRef<List<Any?>?>,
    private val action: (String, String) -> Unit,
    private val resources: UiResourceScope,
) : UiPreparedTree {

    /**
     * An unchanged request returns early, so repeated identical calls never trigger a resync; only
     * a real change is stored and pushed through synchronizeAvailability.
     */
    override fun setAvailability(enabled: Boolean, visible: Boolean) {
        if (requestedEnabledState.element == enabled &&
            requestedVisibleState.element == visible
        ) {
            return
        }
        requestedEnabledState.element = enabled
        requestedVisibleState.element = visible
        synchronizeAvailability()
    }

    /**
     * Leases and fragments are activated first. The activated and presented flags are set only
     * afterwards, just before the resync, so synchronizeAvailability runs with both flags true.
     */
    override fun activate() {
        leases.transition(activate = true)
        fragments.values.forEach { slot -> slot.current?.content?.activate() }
        activatedState.element = true
        presentedState.element = true
        synchronizeAvailability()
    }

    /**
     * Availability is synced before leases and fragment content are told about publication, so
     * they see the current enabled and visible flags.
     */
    override fun published() {
        synchronizeAvailability()
        leases.forEach { lease -> lease.published() }
        fragments
            .values
            .forEach { slot -> slot.current?.content?.published() }
    }

    /**
     * Only the activated and enabled flags are cleared; the requested flags and presentedState
     * stay as they were, so reactivate and a later resync can restore the earlier availability.
     */
    override fun deactivate() {
        activatedState.element = false
        enabledState.element = false
        actions.values.forEach { action -> action.row.deactivate() }
        leases.transition(activate = false)
        fragments.values.forEach { slot -> slot.current?.content?.deactivate() }
    }

    /**
     * Unlike activate, this neither transitions leases nor touches presentedState; it restores the
     * flag, reactivates fragment content and resyncs.
     */
    override fun reactivate() {
        activatedState.element = true
        fragments.values.forEach { slot -> slot.current?.content?.reactivate() }
        synchronizeAvailability()
    }

    /**
     * Ticking, input and rendering reach the root panel only when the backend uses the native
     * driver in MANUAL mode; otherwise these three calls do nothing.
     */
    override fun advance(amount: Float) {
        if (!backend.nativeDriver || backend.mode != UiTreeDriveMode.MANUAL) return
        root.advance(amount)
    }

    override fun processInput(events: List<InputEventAPI>) {
        if (!backend.nativeDriver || backend.mode != UiTreeDriveMode.MANUAL) return
        root.processInput(events)
    }

    override fun render() {
        if (!backend.nativeDriver || backend.mode != UiTreeDriveMode.MANUAL) return
        // The argument is the alpha multiplier, so the panel renders at full opacity.
        root.render(1f)
    }

    /**
     * Returns false, with nothing changed, when the new plan cannot be shown by rewriting the
     * existing labels and actions. Returns true after committing buttons, rewriting text, updating
     * fragments and narrowing the new plan into currentPlan.
     */
    override fun updateStates(plan: UiTreePlan, keys: Set<String>): Boolean {
        // Only keys owned by an action or a text list here, and placed visible with positive width
        // and height, are updated. A key placed at width 0 is skipped and keeps its old widgets.
        val visibleKeys = keys.filter { key ->
            (actions.containsKey(key) || texts.containsKey(key)) &&
                plan.byKey[key]?.let { placement ->
                    placement.visible &&
                        placement.bounds.width > 0 &&
                        placement.bounds.height > 0
                } == true
        }
        // A visible key whose node has no matching widget here (a Button needs an action, Text
        // needs one label per planned line) means the caller must rebuild.
        if (visibleKeys.any { key ->
                val node = plan.byKey[key]?.node
                !(node is UiNode.Button && actions.containsKey(key) ||
                    node is UiNode.Text &&
                    texts[key]?.size == plan.byKey[key]?.lines?.size)
            }
        ) {
            return false
        }
        val oldPlan = currentPlan.element
        // Buttons whose native title changed, and fixed-title actions that get a new label, any
        // highlights or a custom font, cannot be changed in place. Both checks run before any
        // mutation, so a false result leaves everything untouched.
        if (visibleKeys.any { key ->
                val next = plan.byKey[key]?.node as? UiNode.Button
                val old = oldPlan.byKey[key]?.node as? UiNode.Button
                next != null && old != null && (
                    Typography.nativeActionTitle(next) !=
                        Typography.nativeActionTitle(old) ||
                        (actions[key]?.mutableTitle == false &&
                            (next.label != old.label ||
                                next.textStyle.highlights.isNotEmpty() ||
                                next.textStyle.fontPath != null))
                    )
            }
        ) {
            return false
        }
        // Pending input is invalidated for every requested key, hidden ones included, before any
        // widget is committed.
        keys.forEach { key -> actions[key]?.row?.invalidatePendingInput() }
        visibleKeys.forEach { key ->
            val node = plan.byKey.getValue(key).node
            when (node) {
                is UiNode.Button -> actions.getValue(key).commit(node)
                is UiNode.Text -> {
                    val placement = plan.byKey.getValue(key)
                    // Highlights are split per rendered line. Labels, placement lines and
                    // highlight groups are matched by index; the label count was checked against
                    // the planned lines above.
                    val highlights = ItemCardLayout.fragmentHighlights(
                        node.text,
                        placement.lines.map { line -> line.text },
                        node.highlights
                    )
                    // currentPlan still holds the previous plan here, because it is replaced only
                    // at the end, so each label is compared with its old line. Example: lines
                    // ["A","B"] becoming ["A","C"] rewrites only the second label.
                    texts.getValue(key).forEachIndexed { index, label ->
                        val text = placement.lines[index].text
                        // Only rewrite labels whose line text actually changed.
                        if (currentPlan.element
                                .byKey[key]
                                ?.lines
                                ?.getOrNull(index)
                                ?.text != text
                        ) {
                            label.text = text
                        }
                        // Colour and highlights are set again on every label, even when its text
                        // is unchanged.
                        label.setColor(backend.textColor(node))
                        val line = highlights[index]
                        label.setHighlight(*line.map { it.text }.toTypedArray())
                        label.setHighlightColors(
                            *line.map { it.color }.toTypedArray()
                        )
                    }
                }
                else -> error("ui_tree_presentation_type_mismatch")
            }
        }
        // Every fragment must accept the same update, and slots without content count as accepted.
        // A refusal throws IllegalStateException after this tree's own labels have already been
        // rewritten.
        fragments.values.forEach { slot ->
            check(slot.current?.content?.updateStates(plan, keys) ?: true)
        }
        // The new plan is narrowed to the subtree at this tree's root key. If the plan no longer
        // holds that key, currentPlan is left as it was.
        val placement = plan.byKey[currentPlan.element.root.node.key]
        if (placement != null) currentPlan.element = plan.subtree(placement)
        return true
    }

    /**
     * A scroll is saved only when it has a scroller and a finite, non-negative offset. Fragment
     * entries are added afterwards, so a fragment key equal to one of ours overwrites it.
     */
    override fun scrollState(): Map<String, UiTreeScrollState> = buildMap {
        scrolls.forEach { (key, control) ->
            val offset = control.scroller?.yOffset
                ?.takeIf { value -> value.isFinite() && value >= 0f }
                ?: return@forEach
            put(key, UiTreeScrollState(control.identity, offset))
        }
        fragments
            .values
            .forEach { slot -> putAll(slot.current?.content?.scrollState().orEmpty()) }
    }

    /**
     * An offset is restored only when the saved identity matches the control's, and it is clamped
     * into 0..maximum. Example: saved 500 with maximum 320 restores 320. The whole map goes to
     * each fragment, which looks up its own keys.
     */
    override fun restoreScroll(state: Map<String, UiTreeScrollState>) {
        scrolls.forEach { (key, control) ->
            val saved = state[key] ?: return@forEach
            if (saved.identity != control.identity) return@forEach
            control.scroller?.yOffset =
                saved.offset.coerceIn(0f, control.maximum)
        }
        fragments
            .values
            .forEach { slot -> slot.current?.content?.restoreScroll(state) }
    }

    /**
     * Cleanup is pending while any fragment is staged or retired, any slot reports pending work,
     * or any lease wrapping a prepared tree reports pending cleanup itself; that last check
     * recurses through nested trees.
     */
    override fun hasPendingCleanup(): Boolean =
        stagedFragments.isNotEmpty() ||
            retiredFragments.isNotEmpty() ||
            fragments.values.any { slot -> slot.pending() } ||
            leases.any { live ->
                (live.lease as? UiPreparedContentLease)
                    ?.preparedTree
                    ?.hasPendingCleanup() == true
            }

    /**
     * Leases whose saveState returns null are left out. Fragment entries are merged afterwards and
     * win on duplicate keys.
     */
    override fun contentState(): Map<String, UiTreeContentState> = buildMap {
        leases.forEach { live ->
            live.lease.saveState()?.let { state ->
                put(live.key, UiTreeContentState(live.identity, state))
            }
        }
        fragments
            .values
            .forEach { slot -> putAll(slot.current?.content?.contentState().orEmpty()) }
    }

    override fun invalidateInput(keys: Set<String>) {
        keys.forEach { key -> actions[key]?.row?.invalidatePendingInput() }
        fragments.values.forEach { slot -> slot.current?.content?.invalidateInput(keys) }
    }

    /**
     * Same narrowing as at the end of updateStates. Fragments get the full plan and narrow it
     * themselves.
     */
    override fun adoptPlan(plan: UiTreePlan) {
        val placement = plan.byKey[currentPlan.element.root.node.key]
        if (placement != null) currentPlan.element = plan.subtree(placement)
        fragments.values.forEach { slot -> slot.current?.content?.adoptPlan(plan) }
    }

    /**
     * The bindings are stored on the shared backend, so every later lookup through
     * backend.bindings, retainedContent included, sees them.
     */
    override fun adoptBindings(bindings: UiTreeBindings) {
        backend.bindings = bindings
        fragments.values.forEach { slot -> slot.current?.content?.adoptBindings(bindings) }
    }

    /**
     * Returns the new retained content and the old lease when both roots are PREPARED External
     * nodes with the same binding id and visibility, and the old and new bindings both map that id
     * to UiRetainedContent. New bindings fall back to the backend's. singleOrNull yields null
     * unless exactly one lease has the old key.
     */
    fun retainedContent(
        plan: UiTreePlan,
        bindings: UiTreeBindings?
    ): Pair<UiRetainedContent, UiTreeNativeBackend.LiveLease>? {
        val old = currentPlan.element.root
        val next = plan.root
        val oldNode = old.node as? UiNode.External ?: return null
        val newNode = next.node as? UiNode.External ?: return null
        if (oldNode.bindingId != newNode.bindingId ||
            oldNode.mode != UiContentMode.PREPARED ||
            newNode.mode != oldNode.mode ||
            old.visible != next.visible
        ) {
            return null
        }
        if (backend.bindings.external[oldNode.bindingId] !is UiRetainedContent) {
            return null
        }
        val candidate =
            (bindings ?: backend.bindings).external[newNode.bindingId]
                as? UiRetainedContent ?: return null
        val oldLease = leases.singleOrNull { live -> live.key == oldNode.key }
            ?: return null
        return candidate to oldLease
    }

    /**
     * Checks run in a fixed order: an explicit replacement, then an untouched root with the same
     * budget, then retained content, then the shape tests below.
     */
    fun updateKind(
        plan: UiTreePlan,
        budget: UiBudget,
        affected: Set<String>,
        replacements: Set<String>,
        bindings: UiTreeBindings?
    ): UiTreeNativeBackend.UpdateKind {
        val old = currentPlan.element.root
        val next = plan.root
        // A root key listed in replacements always forces REPLACE, before any other test.
        if (replacements.contains(old.node.key)) {
            return UiTreeNativeBackend.UpdateKind.REPLACE
        }
        // The budget is compared field by field on x, y, width and height.
        val sameBudget = currentBudget.element.x == budget.x &&
            currentBudget.element.y == budget.y &&
            currentBudget.element.width == budget.width &&
            currentBudget.element.height == budget.height
        // A root that is not affected and keeps its budget needs no work, whatever the plan says.
        if (!affected.contains(old.node.key) && sameBudget) {
            return UiTreeNativeBackend.UpdateKind.KEEP
        }
        if (retainedContent(plan, bindings) != null) {
            return UiTreeNativeBackend.UpdateKind.CONTENT
        }
        // Button state holds when the nodes are state-compatible, the native title is unchanged,
        // and the size is the same. A fixed-title action also needs the same label and no
        // highlights or font path. A key with no action gives null, which is not false, so that
        // clause passes.
        val buttonState = UiTreeChanges.stateCompatible(old.node, next.node) &&
            (old.node !is UiNode.Button ||
                next.node !is UiNode.Button ||
                Typography.nativeActionTitle(old.node) ==
                    Typography.nativeActionTitle(next.node)) &&
            (actions[old.node.key]?.mutableTitle != false ||
                (old.node is UiNode.Button &&
                    next.node is UiNode.Button &&
                    old.node.label == next.node.label &&
                    next.node.textStyle.highlights.isEmpty() &&
                    next.node.textStyle.fontPath == null)) &&
            old.bounds.width == next.bounds.width &&
            old.bounds.height == next.bounds.height
        // Text state needs the same role, appearance, visibility and size, and the same number of
        // lines with identical rectangles, so only the line strings and colours may differ.
        val textState = old.node is UiNode.Text &&
            next.node is UiNode.Text &&
            old.node.role == next.node.role &&
            old.node.appearance == next.node.appearance &&
            old.visible == next.visible &&
            old.bounds.width == next.bounds.width &&
            old.bounds.height == next.bounds.height &&
            old.lines.size == next.lines.size &&
            old.lines.zip(next.lines).all { (oldLine, newLine) ->
                oldLine.bounds.x == newLine.bounds.x &&
                    oldLine.bounds.y == newLine.bounds.y &&
                    oldLine.bounds.width == newLine.bounds.width &&
                    oldLine.bounds.height == newLine.bounds.height
            }
        // The external node must keep its key, PREPARED mode, binding, content revision and
        // visibility. Copying the new margin into the old style makes margin the only style field
        // allowed to differ.
        val externalPosition = old.node is UiNode.External &&
            next.node is UiNode.External &&
            old.node.key == next.node.key &&
            old.node.mode == UiContentMode.PREPARED &&
            next.node.mode == old.node.mode &&
            old.node.bindingId == next.node.bindingId &&
            old.node.contentRevision == next.node.contentRevision &&
            old.visible == next.visible &&
            old.node.visibility == next.node.visibility &&
            old.node.style.copy(margin = next.node.style.margin) ==
                next.node.style
        // Movable means the same payload, or that external position match, at the same size, and
        // either a leaf or a Scroll with unchanged content size whose new children are all
        // unaffected.
        val movable = (UiTreeChanges.samePayload(old.node, next.node) ||
            externalPosition) &&
                old.bounds.width == next.bounds.width &&
                old.bounds.height == next.bounds.height &&
                (old.node.children.isEmpty() ||
                    (old.node is UiNode.Scroll &&
                        old.contentWidth == next.contentWidth &&
                        old.contentHeight == next.contentHeight &&
                        next.children.none { child ->
                            child.node.key in affected
                        }))
        // A Group-to-Group or Padding-to-Padding change at the same visibility is handled per
        // child, but only when a container surface exists to host fragments.
        val container = (old.node is UiNode.Group && next.node is UiNode.Group ||
            old.node is UiNode.Padding && next.node is UiNode.Padding) &&
                old.visible == next.visible &&
                containerSurface.element != null
        // CONTAINER wins over STATE, STATE over KEEP. Example: a visible Group that grows, with a
        // surface present, becomes CONTAINER even though a size change rules out STATE and KEEP.
        return when {
            container -> UiTreeNativeBackend.UpdateKind.CONTAINER
            buttonState || textState -> UiTreeNativeBackend.UpdateKind.STATE
            movable -> UiTreeNativeBackend.UpdateKind.KEEP
            else -> UiTreeNativeBackend.UpdateKind.REPLACE
        }
    }

    /**
     * KEEP and STATE are always allowed. CONTENT asks the retained content, CONTAINER asks each
     * child fragment, and REPLACE refuses to discard preserved composition.
     */
    override fun allowsUpdate(
        plan: UiTreePlan,
        budget: UiBudget,
        affected: Set<String>,
        replacements: Set<String>,
        bindings: UiTreeBindings?
    ): Boolean = when (updateKind(plan, budget, affected, replacements, bindings)) {
        // The non-null assertion holds because updateKind returned CONTENT only after
        // retainedContent gave a non-null result for the same arguments.
        UiTreeNativeBackend.UpdateKind.CONTENT -> {
            val (candidate, live) =
                retainedContent(plan, bindings)!!
            val allowed = candidate.allowsUpdate(
                live.lease,
                (plan.root.node as UiNode.External).contentRevision,
                budget
            )
            // The refusal tuple identifies this exact attempt. It is stored and logged only when
            // diagnostics are enabled and it differs from the last stored tuple, so identical
            // repeats log once.
            val refusal = listOf(
                "content",
                plan.root.node.key,
                plan.revision,
                currentBudget.element,
                budget
            )
            if (!allowed &&
                lastReplacementRefusal.element != refusal &&
                RefitSettings.dumpUiDiagnostics
            ) {
                lastReplacementRefusal.element = refusal
                val key = plan.root.node.key
                val before = currentBudget.element
                RFDebugLog.diagnostic(
                    "ui_tree_native",
                    "ui-tree",
                    null,
                    target = key,
                    phase = "update",
                    status = "refused",
                    reason = "retained_content_update_refused",
                    fields = mapOf(
                        "before" to listOf(before.width, before.height),
                        "after" to listOf(budget.width, budget.height),
                        "leaseType" to live.lease.javaClass.name
                    )
                )
            }
            allowed
        }
        // Each positive-area child that already has a fragment must accept the update within a
        // budget taken from its own bounds. New children and empty slots count as accepted.
        UiTreeNativeBackend.UpdateKind.CONTAINER ->
            plan.root.children
                .filter { child -> child.bounds.width > 0f && child.bounds.height > 0f }
                .all { child ->
                    val slot = fragments[child.node.key]
                    slot == null || slot.current?.content?.allowsUpdate(
                        plan.subtree(child),
                        UiBudget(
                            child.bounds.x,
                            child.bounds.y,
                            child.bounds.width,
                            child.bounds.height
                        ),
                        affected,
                        replacements,
                        bindings
                    ) ?: true
                }
        // Replacing is refused when old and new roots are the same retained external binding in
        // the same mode and not listed for replacement, because the composition would be lost.
        // Otherwise UiTreeChanges.canReplace decides.
        UiTreeNativeBackend.UpdateKind.REPLACE -> {
            val oldNode = currentPlan.element.root.node as? UiNode.External
            val newNode = plan.root.node as? UiNode.External
            val preservesComposition = oldNode != null &&
                newNode != null &&
                oldNode.bindingId == newNode.bindingId &&
                oldNode.mode == newNode.mode &&
                oldNode.key !in replacements &&
                backend.bindings.external[oldNode.bindingId] is UiRetainedContent
            val allowed = !preservesComposition &&
                UiTreeChanges.canReplace(
                    currentPlan.element.root,
                    plan,
                    replacements
                )
            // The key includes both rectangles, both styles and the composition flag, so any
            // change in these logs a fresh refusal.
            val refusal = listOf(
                currentPlan.element.root.node.key,
                plan.revision,
                currentPlan.element.root.bounds.x,
                currentPlan.element.root.bounds.y,
                currentPlan.element.root.bounds.width,
                currentPlan.element.root.bounds.height,
                plan.root.bounds.x,
                plan.root.bounds.y,
                plan.root.bounds.width,
                plan.root.bounds.height,
                currentPlan.element.root.node.style,
                plan.root.node.style,
                preservesComposition
            )
            if (!allowed &&
                lastReplacementRefusal.element != refusal &&
                RefitSettings.dumpUiDiagnostics
            ) {
                lastReplacementRefusal.element = refusal
                RFDebugLog.diagnostic(
                    "ui_tree_native",
                    "ui-tree",
                    null,
                    target = currentPlan.element.root.node.key,
                    phase = "update",
                    status = "refused",
                    reason = "preserved_content_replacement",
                    fields = mapOf(
                        "before" to listOf(
                            currentPlan.element.root.bounds.x,
                            currentPlan.element.root.bounds.y,
                            currentPlan.element.root.bounds.width,
                            currentPlan.element.root.bounds.height
                        ),
                        "after" to listOf(
                            plan.root.bounds.x,
                            plan.root.bounds.y,
                            plan.root.bounds.width,
                            plan.root.bounds.height
                        ),
                        "beforeStyle" to
                            currentPlan.element.root.node.style.toString(),
                        "afterStyle" to plan.root.node.style.toString(),
                        "lostComposition" to preservesComposition
                    )
                )
            }
            allowed
        }
        else -> true
    }

    /**
     * Returns null for REPLACE so the caller must rebuild. Otherwise it builds every proposal and
     * staged fragment up front, and the returned change carries them; no plan, budget or fragment
     * map is updated here.
     */
    override fun prepareUpdate(
        plan: UiTreePlan,
        budget: UiBudget,
        affected: Set<String>,
        replacements: Set<String>,
        bindings: UiTreeBindings?
    ): UiPreparedChange? {
        val kind = updateKind(plan, budget, affected, replacements, bindings)
        if (kind == UiTreeNativeBackend.UpdateKind.REPLACE) return null
        val old = currentPlan.element.root
        val next = plan.root
        val proposals = mutableListOf<UiPreparedChange>()
        val additions = linkedMapOf<String, UiTreeNativeBackend.FragmentSlot>()
        // Only children with positive area get fragments. A zero-sized child is left out of
        // nextKeys, and under CONTAINER its existing slot is listed in removals.
        val nextKeys = next.children
            .filter { child -> child.bounds.width > 0f && child.bounds.height > 0f }
            .map { child -> child.node.key }
            .toSet()
        // Removals are computed only for CONTAINER: existing slots whose key is no longer a
        // visible child.
        val removals = if (kind == UiTreeNativeBackend.UpdateKind.CONTAINER) {
            fragments.filterKeys { key -> key !in nextKeys }
        } else {
            emptyMap()
        }
        try {
            // Retained content prepares its own change against the old lease and the new content
            // revision.
            if (kind == UiTreeNativeBackend.UpdateKind.CONTENT) {
                val (candidate, live) =
                    retainedContent(plan, bindings)!!
                proposals += candidate.prepareUpdate(
                    live.lease,
                    (plan.root.node as UiNode.External).contentRevision,
                    budget
                )
            }
            // An existing slot contributes a change proposal. A new child gets a fresh slot on the
            // container surface, which checkNotNull requires to exist.
            if (kind == UiTreeNativeBackend.UpdateKind.CONTAINER) {
                next.children
                    .filter { child -> child.node.key in nextKeys }
                    .forEach { child ->
                        val current = fragments[child.node.key]
                        if (current != null) {
                            proposals += current.change(
                                child,
                                plan,
                                affected,
                                replacements,
                                bindings ?: backend.bindings
                            )
                            return@forEach
                        }
                        // The factory lambdas read the Ref holders when they are invoked, not when
                        // the slot is created, so they see whatever availability holds at that
                        // moment.
                        val slot = backend.FragmentSlot(
                            checkNotNull(containerSurface.element),
                            action,
                            {
                                backend.fragmentBackend(
                                    resources,
                                    requestedEnabledState.element,
                                    requestedVisibleState.element,
                                    enabledState.element
                                )
                            },
                            { backend.fragmentResources(resources) },
                            { requestedEnabledState.element }
                        )
                        // The slot is staged before initialisation, so hasPendingCleanup reports
                        // it even while initial is running.
                        stagedFragments += slot
                        try {
                            slot.initial(
                                child,
                                plan,
                                emptyMap(),
                                bindings ?: backend.bindings
                            )
                        } catch (error: Throwable) {
                            // On failure the slot is dropped from the staging list only if empty;
                            // a slot still holding something stays listed for cleanup.
                            if (slot.empty()) stagedFragments -= slot
                            throw error
                        }
                        additions[child.node.key] = slot
                    }
            }
        } catch (error: Throwable) {
            // Rollback closes proposals, then added slots, each in reverse order of creation. Each
            // added slot leaves the staging list only after it closes; close failures are attached
            // to the original error as suppressed before it is rethrown.
            proposals.asReversed().forEach { change ->
                runCatching { change.close() }.onFailure(error::addSuppressed)
            }
            additions.values.toList().asReversed().forEach { slot ->
                runCatching {
                    slot.close()
                    stagedFragments -= slot
                }.onFailure(error::addSuppressed)
            }
            throw error
        }
        // The change gets both the shared holders and the computed removals and additions,
        // together with the old and new roots and both budgets.
        return PrepareUpdateChange(
            false,
            proposals,
            kind,
            this,
            plan,
            bindings,
            removals,
            additions,
            old,
            next,
            containerSurface,
            currentBudget,
            budget,
            root,
            backend,
            currentPlan,
            fragments,
            retiredFragments,
            stagedFragments
        )
    }

    /**
     * Collects every shared holder and widget map so the backend computes effective availability
     * from one consistent set.
     */
    private fun synchronizeAvailability() {
        backend.synchronizeAvailability(
            enabledState,
            activatedState,
            requestedEnabledState,
            requestedVisibleState,
            actions,
            leases,
            fragments,
            presentedState,
            root
        )
    }

    /**
     * Lease activation and deactivation always go through the backend's transition.
     */
    private fun List<UiTreeNativeBackend.LiveLease>.transition(activate: Boolean) {
        backend.transition(this, activate)
    }
}
