/*
 * Builds the game's native UI panels for a planned UI tree and keeps them in step with the
 * availability, activation and presentation requests of a runtime. prepareNative creates a root
 * custom panel under the host. insert then walks the plan's placements recursively and creates
 * text labels, buttons, scroll areas and content leases. For groups and padding it creates
 * FragmentSlots, each of which runs a nested backend with nativeDriver off. Every state change on
 * the returned UiPreparedTree goes through synchronizeAvailability, which recomputes
 * NativeState.enabled and pushes it to buttons, leases, fragments and root opacity. Cleanups
 * registered on the UiResourceScope unmount the root and retire or close the fragments.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.LabelAPI
import com.fs.starfarer.api.ui.ScrollPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.awt.Color
import kotlin.math.max
import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiButtonAppearance
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiInputAdmission
import calvavo.api.ui.UiNode
import calvavo.api.ui.UiNodeBounds
import calvavo.api.ui.UiTextAppearance
import calvavo.api.ui.UiTreeBindings
import calvavo.api.ui.UiTreeDescription
import calvavo.api.ui.UiTreeDriveMode
import calvavo.game.ui.NativeControls
import calvavo.game.ui.NativePanelTree
import calvavo.geometry.LayoutRect
import calvavo.ui.layout.ContentBox
import calvavo.ui.layout.ItemCardLayout
import calvavo.ui.layout.UiTreePlacement
import calvavo.ui.layout.UiTreePlan
import calvavo.ui.style.Typography
import calvavo.ui.style.UiPalette

/**
 * With nativeDriver true this is a top-level tree that takes input admission and content liveness
 * from the bound runtime. Nested fragment backends are built with nativeDriver false and read
 * those values from the admission and contentActive lambdas instead.
 */
internal class UiTreeNativeBackend internal constructor(
    private val host: UIPanelAPI,
    private val budget: UiBudget,
    bindings: UiTreeBindings,
    internal val mode: UiTreeDriveMode,
    private val nativeDriver: Boolean = true,
    private val contentActive: (() -> Boolean)? = null,
    private val admission: (() -> UiInputAdmission)? = null,
) : UiTreeBackend {
    /**
     * Default bindings. prepareRestoring uses them when it is passed null, and
     * FragmentSlot.prepare uses them when no bindings are given.
     */
    private var bindings = bindings
    /**
     * Set once by bind and read by the native advance listener, inputAdmission and activeContent.
     * Fragment backends are never bound, so for them this stays null.
     */
    var driver: UiTreeRuntime? = null
    /**
     * Latest root panel. The native-root cleanup clears it only when it still holds that same
     * root, so cleanup of an older tree cannot null out a newer one.
     */
    private var nativeSurface: CustomPanelAPI? = null

    /**
     * A second bind fails the check with IllegalStateException, so one backend serves exactly one
     * runtime.
     */
    override fun bind(runtime: UiTreeRuntime) {
        check(driver == null)
        driver = runtime
    }

    /**
     * Fresh preparation with no restored state and the backend's own bindings. Only the plan is
     * used; the description is not read.
     */
    override fun prepare(
        description: UiTreeDescription,
        plan: UiTreePlan,
        resources: UiResourceScope,
        action: (String, String) -> Unit,
    ): UiPreparedTree =
        prepareNative(plan, resources, action)

    /**
     * restored maps node keys to states captured by contentState(). A null bindings argument falls
     * back to this backend's own.
     */
    override fun prepareRestoring(
        description: UiTreeDescription,
        plan: UiTreePlan,
        resources: UiResourceScope,
        action: (String, String) -> Unit,
        restored: Map<String, UiTreeContentState>,
        bindings: UiTreeBindings?,
    ): UiPreparedTree =
        prepareNative(
            plan,
            resources,
            action,
            restored,
            bindings ?: this.bindings,
        )

    /**
     * Order matters here. The root is added to the host, and its cleanups are registered, before
     * insert builds any children. If a child fails partway through, the root is therefore still
     * owned by resources and gets unmounted. The root starts at opacity 0 and becomes visible only
     * after activate() or published() with a visible request.
     */
    private fun prepareNative(
        plan: UiTreePlan,
        resources: UiResourceScope,
        action: (String, String) -> Unit,
        restored: Map<String, UiTreeContentState> = emptyMap(),
        preparationBindings: UiTreeBindings = this.bindings,
    ): UiPreparedTree {
        // Only the top-level backend calls requireContentBindings, and it does so before any panel
        // is created. Nested fragment backends skip the call.
        if (nativeDriver) preparationBindings.requireContentBindings(plan.root.node)
        // A top-level tree prefers the plan's own budget and falls back to the constructor budget.
        // A fragment always uses the constructor budget, which FragmentSlot.prepare sets to the
        // child's bounds.
        val targetBudget =
            if (nativeDriver) plan.budget ?: budget else budget
        val state = NativeState(plan, targetBudget)
        // Every content lease created under this tree, in creation order. contentState and
        // synchronizeAvailability iterate it. If two leases share a node key, contentState keeps
        // the later one because associate overwrites.
        val leasesByKey = mutableListOf<LiveLease>()
        // Insertion-ordered maps filled by insert and keyed by node key. A second control with the
        // same key replaces the earlier entry.
        val actions = linkedMapOf<String, ActionControl>()
        val texts = linkedMapOf<String, List<LabelAPI>>()
        val fragments = linkedMapOf<String, FragmentSlot>()
        val stagedFragments = mutableListOf<FragmentSlot>()
        val retiredFragments = mutableListOf<FragmentSlot>()
        val scrolls = linkedMapOf<String, ScrollControl>()
        // In native drive mode the root panel advances the bound runtime.
        val listener =
            if (nativeDriver && mode == UiTreeDriveMode.NATIVE) {
                // The panel plugin forwards elapsed time to the runtime on each advance, but only
                // while state.enabled is true. synchronizeAvailability sets that flag.
                object : BaseCustomUIPanelPlugin() {
                    override fun advance(amount: Float) {
                        if (state.enabled) driver?.advance(amount, mode)
                    }
                }
            } else {
                null
            }
        // A shared FilterRow is built only for a fragment backend whose visible root node is a
        // Button. Its panel becomes the root, and insert puts the button into it instead of
        // creating a second row. In every other case the value is null and a plain custom panel is
        // used.
        val row =
            if (nativeDriver || !plan.root.visible || plan.root.node !is UiNode.Button) {
                null
            } else {
                FilterRow(
                    parent = host,
                    width = targetBudget.width,
                    height = targetBudget.height,
                    picker = host,
                    refreshPickerOnAction = false,
                    canInteract = { available(resources, state) },
                    attachToParent = false,
                    contentActive = { activeContent(resources) },
                    inputAdmission = { inputAdmission(resources, state) },
                )
            }
        // When no row exists, a new custom panel sized to the budget carries the listener. The
        // listener is null for fragments and for non-native drive modes.
        val root =
            row?.panel
                ?: Global.getSettings()
                    .createCustom(
                        targetBudget.width,
                        targetBudget.height,
                        listener,
                    )
        nativeSurface = root
        // Unmounting is the only step that detaches the root from the host; the other owners
        // merely hide it or stop input.
        resources.own(
            "native-root",
            release = {
                NativePanelTree.unmount(host, root)
                if (nativeSurface === root) nativeSurface = null
            },
        )
        // The first callback only stops input by clearing state.enabled, and the second hides the
        // root. Neither one unmounts it.
        resources.own(
            "native-input",
            { state.enabled = false },
            { root.opacity = 0f },
        )
        // Hidden from the start. synchronizeAvailability sets opacity 1 only once presented is
        // true and requestedVisible holds.
        root.opacity = 0f
        host.addComponent(root)
        root.position.inTL(
            targetBudget.x,
            targetBudget.y,
        )
        // The first callback retires every fragment slot. The second closes them and then prunes
        // the slots that have become empty.
        resources.own(
            "native-children",
            {
                settleFragments(
                    stagedFragments,
                    fragments,
                    retiredFragments,
                    true,
                )
            },
            {
                settleFragments(
                    stagedFragments,
                    fragments,
                    retiredFragments,
                    false,
                )
            },
        )
        // root is passed twice: once as the tree root and once as the parent of the top-level
        // placement. That lets surface() reuse the root when the top placement fills the whole
        // budget.
        insert(
            state,
            texts,
            row,
            root,
            actions,
            resources,
            scrolls,
            plan,
            targetBudget,
            restored,
            preparationBindings,
            leasesByKey,
            fragments,
            action,
            root,
            plan.root,
        )
        // Each state method below sets one flag and then resynchronizes everything, so the result
        // does not depend on the order of calls.
        return object : UiPreparedTree {
            override fun setAvailability(enabled: Boolean, visible: Boolean) {
                state.requestedEnabled = enabled
                state.requestedVisible = visible
                synchronizeAvailability(state, actions, leasesByKey, fragments, root)
            }

            // Nested fragment trees follow this tree's activation; nothing else activates them.
            override fun activate() {
                fragments.values.forEach { it.current?.content?.activate() }
                state.activated = true
                state.presented = true
                synchronizeAvailability(state, actions, leasesByKey, fragments, root)
            }

            override fun deactivate() {
                state.activated = false
                synchronizeAvailability(state, actions, leasesByKey, fragments, root)
                fragments.values.forEach { it.current?.content?.deactivate() }
            }

            override fun published() {
                state.presented = true
                synchronizeAvailability(state, actions, leasesByKey, fragments, root)
                leasesByKey.forEach { it.lease.published() }
                fragments.values.forEach { it.current?.content?.published() }
            }

            // Cleanup is pending while any slot here is staged or retired, or while a current
            // fragment reports pending cleanup of its own, which recurses through nested trees.
            override fun hasPendingCleanup(): Boolean =
                stagedFragments.isNotEmpty() ||
                    retiredFragments.isNotEmpty() ||
                    fragments.values.any { it.pending() }

            // Maps each scroll key to its content identity and current yOffset, which is the shape
            // restoreScroll expects.
            override fun scrollState(): Map<String, UiTreeScrollState> =
                scrolls.mapNotNull { (key, scroll) ->
                    scroll.element?.let { key to UiTreeScrollState(scroll.contentIdentity, it.yOffset) }
                }.toMap()

            // Unknown keys are ignored. An offset is clamped to [0, baseline]. For example, a
            // child 500 tall in a 200 viewport has baseline 300, so a saved 450 becomes 300.
            override fun restoreScroll(saved: Map<String, UiTreeScrollState>) {
                saved.forEach { (key, value) ->
                    val scroll = scrolls[key] ?: return@forEach
                    // Offsets only carry over to the same content.
                    if (scroll.contentIdentity == value.identity) {
                        scroll.element?.yOffset = value.offset.coerceIn(0f, scroll.baseline)
                    }
                }
            }

            // Each entry pairs the lease's identity string with its captured state.
            // prepareRestoring later matches the identity before it reuses the value.
            override fun contentState(): Map<String, UiTreeContentState> =
                leasesByKey.mapNotNull { live ->
                    live.lease.saveState()?.let { live.key to UiTreeContentState(live.state, it) }
                }.toMap()

            // A group root at an unchanged budget is updated child by child: an affected kept
            // child's slot prepares its change (a fresh candidate, since nested content offers no
            // update of its own), an unaffected one keeps its content, a new child gets a new slot,
            // and the slot of a child that left is retired on commit. Any other root gets no
            // incremental update.
            override fun prepareUpdate(
                plan: UiTreePlan,
                budget: UiBudget,
                affected: Set<String>,
                replacements: Set<String>,
                bindings: UiTreeBindings?,
            ): UiPreparedChange? {
                val old = state.currentPlan.root
                val surface = state.containerSurface
                if (old.node !is UiNode.Group || plan.root.node !is UiNode.Group || old.node.key != plan.root.node.key ||
                    surface == null) return null
                val was = state.currentBudget
                if (budget.x != was.x || budget.y != was.y || budget.width != was.width || budget.height != was.height ||
                    plan.root.bounds.width != old.bounds.width || plan.root.bounds.height != old.bounds.height) return null
                val nextBindings = bindings ?: this@UiTreeNativeBackend.bindings
                val kept = plan.root.children.filter { it.bounds.width > 0f && it.bounds.height > 0f }
                val removals = fragments.filterKeys { key -> kept.none { it.node.key == key } }
                val proposals = mutableListOf<UiPreparedChange>()
                val additions = linkedMapOf<String, FragmentSlot>()
                try {
                    kept.forEach { child ->
                        val slot = fragments[child.node.key]
                        if (slot != null && child.node.key !in affected) return@forEach
                        if (slot != null) {
                            proposals += slot.change(child, plan, affected, replacements, nextBindings)
                        } else {
                            val added = FragmentSlot(surface, action, { inputAdmission(resources, state) },
                                { activeContent(resources) }, { state.requestedEnabled })
                            stagedFragments += added
                            added.initial(child, plan, emptyMap(), nextBindings)
                            additions[child.node.key] = added
                        }
                    }
                } catch (error: Throwable) {
                    proposals.asReversed().forEach { runCatching { it.close() }.onFailure(error::addSuppressed) }
                    additions.values.forEach { runCatching { it.close(); stagedFragments -= it }.onFailure(error::addSuppressed) }
                    throw error
                }
                return object : UiPreparedChange {
                    override fun commit() {
                        proposals.forEach { it.commit() }
                        removals.forEach { (key, slot) -> fragments.remove(key); retiredFragments += slot; slot.retire() }
                        additions.forEach { (key, slot) -> fragments[key] = slot; stagedFragments -= slot }
                        state.currentPlan = plan
                        // The replaced fragments of kept slots are retired and closed; the new
                        // ones follow this tree's activation.
                        fragments.values.forEach { slot ->
                            slot.retired.toList().forEach { it.resources.retire(); it.resources.close(); slot.retired -= it }
                            if (state.activated) slot.current?.content?.activate()
                        }
                        removals.values.forEach { slot -> slot.close(); retiredFragments -= slot }
                        synchronizeAvailability(state, actions, leasesByKey, fragments, root)
                    }

                    override fun close() {
                        proposals.asReversed().forEach { runCatching { it.close() } }
                        additions.values.forEach { runCatching { it.close(); stagedFragments -= it } }
                    }
                }
            }

            // Restores the flag and resyncs; leases are resumed by synchronizeAvailability.
            override fun reactivate() {
                state.activated = true
                fragments.values.forEach { it.current?.content?.reactivate() }
                synchronizeAvailability(state, actions, leasesByKey, fragments, root)
            }

            // Ticking, input and rendering reach the root panel only when this backend is the
            // native driver in MANUAL mode; otherwise the game drives the root itself.
            override fun advance(amount: Float) {
                if (nativeDriver && mode == UiTreeDriveMode.MANUAL) root.advance(amount)
            }

            override fun processInput(events: List<InputEventAPI>) {
                if (nativeDriver && mode == UiTreeDriveMode.MANUAL) root.processInput(events)
            }

            override fun render() {
                if (nativeDriver && mode == UiTreeDriveMode.MANUAL) root.render(1f)
            }
        }
    }

    /**
     * The float sizes are compared exactly, and setSize is skipped when both already match.
     */
    private fun resizeIfChanged(
        panel: CustomPanelAPI,
        width: Float,
        height: Float,
    ) {
        if (
            panel.position.width != width ||
            panel.position.height != height
        ) {
            panel.position.setSize(width, height)
        }
    }

    /**
     * A retired scope, a disabled request or a hidden request gives BLOCKED. Otherwise the parent
     * value comes from the runtime (WITHHELD when unbound) or, for fragments, from the admission
     * lambda. Before activation state.enabled is false, so the parent value is combined with
     * WITHHELD.
     */
    private fun inputAdmission(
        resources: UiResourceScope,
        state: NativeState,
    ): UiInputAdmission =
        if (
            resources.isRetired ||
            !state.requestedEnabled ||
            !state.requestedVisible
        ) {
            UiInputAdmission.BLOCKED
        } else {
            val parent =
                if (nativeDriver) {
                    driver?.inputAdmission()
                        ?: UiInputAdmission.WITHHELD
                } else {
                    // A missing lambda throws IllegalStateException. FragmentSlot always supplies
                    // one when it builds a nested backend.
                    checkNotNull(admission) {
                        "fragment_admission_missing"
                    }()
                }
            if (state.enabled) {
                parent
            } else {
                UiInputAdmission.combine(
                    parent,
                    UiInputAdmission.WITHHELD,
                )
            }
        }

    /**
     * Only ALLOWED counts as available; WITHHELD and BLOCKED both give false.
     */
    private fun available(
        resources: UiResourceScope,
        state: NativeState,
    ): Boolean =
        inputAdmission(resources, state) == UiInputAdmission.ALLOWED

    /**
     * A retired scope always gives false. The native driver asks the runtime, and a null driver
     * gives false. A fragment asks its contentActive lambda, and any exception, including a
     * missing lambda, turns into false.
     */
    private fun activeContent(
        resources: UiResourceScope,
    ): Boolean {
        if (resources.isRetired) return false
        return if (nativeDriver) {
            driver?.hasLiveContent() == true
        } else {
            runCatching {
                checkNotNull(contentActive) {
                    "fragment_content_owner_missing"
                }()
            }.getOrDefault(false)
        }
    }

    /**
     * Every slot is attempted even when earlier ones throw. The first error is rethrown, with the
     * rest attached as suppressed. Slots are removed only on the close pass, and only when they
     * are empty.
     */
    private fun settleFragments(
        stagedFragments: MutableList<FragmentSlot>,
        fragments: MutableMap<String, FragmentSlot>,
        retiredFragments: MutableList<FragmentSlot>,
        retire: Boolean,
    ) {
        // distinct prevents a slot listed in two collections from being settled twice. The list is
        // then reversed. For example, staged [A], fragments {k: B} and retired [A] become [A, B],
        // then [B, A].
        val errors =
            (stagedFragments + fragments.values + retiredFragments)
                .distinct()
                .asReversed()
                .mapNotNull {
                    runCatching {
                        if (retire) it.retire() else it.close()
                    }.exceptionOrNull()
                }
        if (!retire) {
            stagedFragments.removeAll {
                it.empty()
            }
            retiredFragments.removeAll {
                it.empty()
            }
            fragments.entries.removeAll { (_, slot) ->
                slot.empty()
            }
        }
        // The first error is filtered out before the rest are added, because
        // Throwable.addSuppressed rejects adding an exception to itself.
        errors.firstOrNull()?.let { first ->
            errors.drop(1).filter { it !== first }.forEach(first::addSuppressed)
            throw first
        }
    }

    /**
     * Resumes or deactivates every lease, collecting failures so that one bad lease does not stop
     * the others.
     */
    private fun transition(
        leases: List<LiveLease>,
        resume: Boolean,
    ) {
        val errors =
            leases.mapNotNull { live ->
                runCatching {
                    if (resume) live.reactivate() else live.deactivate()
                }.exceptionOrNull()
            }
        errors.firstOrNull()?.let { first ->
            errors.drop(1).filter { it !== first }.forEach(first::addSuppressed)
            throw first
        }
    }

    /**
     * The root panel is reused only when the placement sits directly under it at the origin with
     * exactly the budget size. For example, a budget of 400x300 with bounds (0,0,400,300) under
     * root returns the root. Any other case creates a new panel at bounds relative to parent.
     */
    private fun surface(
        root: CustomPanelAPI,
        budget: UiBudget,
        parent: CustomPanelAPI,
        bounds: UiNodeBounds,
    ): CustomPanelAPI {
        if (
            parent === root &&
            bounds.x == 0f &&
            bounds.y == 0f &&
            bounds.width == budget.width &&
            bounds.height == budget.height
        ) {
            return root
        }
        val panel =
            Global.getSettings().createCustom(
                bounds.width,
                bounds.height,
                null,
            )
        parent.addComponent(panel).inTL(bounds.x, bounds.y)
        return panel
    }

    /**
     * Returns the panel holding the content and its effective height, which is the larger of the
     * planned height and the lease's measured contentHeight.
     */
    private fun content(
        state: NativeState,
        restored: Map<String, UiTreeContentState>,
        preparationBindings: UiTreeBindings,
        resources: UiResourceScope,
        leases: MutableList<LiveLease>,
        root: CustomPanelAPI,
        budget: UiBudget,
        parent: CustomPanelAPI,
        placement: UiTreePlacement,
        viewportHeight: Float,
        preparedScroll: Boolean,
    ): Pair<CustomPanelAPI, Float> {
        val node = placement.node
        // The shared sequence counter gives every content resource in this tree a distinct prefix.
        val resourceId = "content-${state.resourceSequence++}"
        val bounds = placement.bounds
        val panel = surface(root, budget, parent, bounds)
        val revision =
            when (node) {
                is UiNode.External -> node.contentRevision
                is UiNode.Managed -> node.contentRevision
                else -> error("not_content")
            }
        // Restored state is reused only when this identity string matches. For example, an
        // External node whose mode or bindingId has changed starts from scratch.
        val identity =
            when (node) {
                is UiNode.External ->
                    "external/${node.mode}/${node.bindingId}"
                is UiNode.Managed ->
                    "managed/${node.bindingId}"
                else -> error("not_content")
            }
        // True only while the binding's prepare call runs. The finally block resets it even when
        // prepare throws.
        var preparing = true
        // The content sees a budget at (0,0) with its own width and the viewport height. For a
        // scroll child, that height is the scroll's visible height, not the full content height.
        val context =
            UiContentPreparation(
                panel,
                UiBudget(
                    0f,
                    0f,
                    bounds.width,
                    viewportHeight,
                ),
                revision,
                mode,
                restored[node.key]
                    ?.takeIf { it.identity == identity }
                    ?.value,
                { preparing },
                {
                    inputAdmission(resources, state)
                },
                {
                    activeContent(resources)
                },
                { key, value ->
                    resources.own(
                        "$resourceId/cleanup/$key",
                        release = { value.close() },
                    )
                },
            )
        val lease =
            try {
                // getValue throws NoSuchElementException when the bindingId has no registered
                // binding.
                when (node) {
                    is UiNode.External ->
                        preparationBindings
                            .external
                            .getValue(node.bindingId)
                            .prepare(
                                context,
                            )
                    is UiNode.Managed ->
                        preparationBindings
                            .managed
                            .getValue(node.bindingId)
                            .prepare(
                                context,
                            )
                    else -> error("not_content")
                }
            } finally {
                preparing = false
            }
        // The lease is recorded and owned before its height is validated, so a lease that fails
        // the checks below is still deactivated and closed by the scope.
        val leaseRecord = LiveLease(node.key, identity, lease)
        resources.own(
            "$resourceId/lease",
            leaseRecord::deactivate,
            leaseRecord::close,
        )
        leases += leaseRecord
        // NaN and infinity fail isFinite. Overflow is allowed only for prepared scroll content.
        // For example, with a planned height of 100, a content height of 100.4 passes and 100.6
        // throws.
        require(
            lease.contentHeight.isFinite() &&
                lease.contentHeight >= 0f,
        ) { "ui_tree_content_height_invalid:${node.key}" }
        // Half a pixel of tolerance before content counts as overflowing.
        require(
            preparedScroll ||
                lease.contentHeight <= bounds.height + 0.5f,
        ) { "ui_tree_content_overflow:${node.key}" }
        // Grows the panel to the measured height when the content is taller. If surface returned
        // the root, this resizes the root.
        resizeIfChanged(
            panel,
            bounds.width,
            max(
                bounds.height,
                lease.contentHeight,
            ),
        )
        return panel to
            max(
                bounds.height,
                lease.contentHeight,
            )
    }

    /**
     * Recursive. An invisible or zero-sized placement is skipped entirely, so it adds no controls,
     * keys or leases.
     */
    private fun insert(
        state: NativeState,
        texts: MutableMap<String, List<LabelAPI>>,
        row: FilterRow?,
        root: CustomPanelAPI,
        actions: MutableMap<String, ActionControl>,
        resources: UiResourceScope,
        scrolls: MutableMap<String, ScrollControl>,
        plan: UiTreePlan,
        budget: UiBudget,
        restored: Map<String, UiTreeContentState>,
        preparationBindings: UiTreeBindings,
        leases: MutableList<LiveLease>,
        fragments: MutableMap<String, FragmentSlot>,
        action: (String, String) -> Unit,
        parent: CustomPanelAPI,
        placement: UiTreePlacement,
    ) {
        val bounds = placement.bounds
        if (
            !placement.visible ||
            bounds.width <= 0f ||
            bounds.height <= 0f
        ) {
            return
        }
        when (val node = placement.node) {
            is UiNode.Spacer -> Unit

            is UiNode.Text -> {
                // Inside this branch, fragments is a local list of per-line highlight runs and
                // shadows the slot map. fragments[index] pairs with line index.
                val panel = surface(root, budget, parent, bounds)
                val fragments =
                    ItemCardLayout.fragmentHighlights(
                        node.text,
                        placement.lines.map {
                            it.text
                        },
                        node.highlights,
                    )
                // One label per planned line, each at its line bounds inside the panel. The
                // heading flag is passed only for SECTION_HEADING.
                texts[node.key] =
                    placement.lines.mapIndexed {
                        index,
                        line,
                        ->
                        NativeControls.measuredParagraph(
                            panel,
                            line.bounds.let {
                                LayoutRect(
                                    it.x,
                                    it.y,
                                    it.width,
                                    it.height,
                                )
                            },
                            line.text,
                            Typography.font(node.role),
                            textColor(node),
                            fragments[index].map {
                                it.text to it.color
                            },
                            node.appearance == UiTextAppearance.SECTION_HEADING,
                        )
                    }
            }

            is UiNode.Button -> {
                // Uses the shared row when one exists, otherwise builds a new FilterRow sized to
                // bounds. Only a new row is repositioned, because the shared row is the root
                // itself.
                val host =
                    row
                        ?: FilterRow(
                            parent = parent,
                            width = bounds.width,
                            height = bounds.height,
                            picker = root,
                            refreshPickerOnAction = false,
                            canInteract = { available(resources, state) },
                            contentActive = { activeContent(resources) },
                            inputAdmission = { inputAdmission(resources, state) },
                        )
                if (host !== row) host.panel.position.inTL(bounds.x, bounds.y)
                // A LUNA button is used only while Global.getSector() is non-null. Next comes the
                // native action button when Typography.nativeActionTitle accepts the node, and
                // otherwise the tree filter button. Every path reports clicks as action(node.key,
                // node.actionId).
                actions[node.key] =
                    if (
                        node.appearance == UiButtonAppearance.LUNA &&
                        Global.getSector() != null
                    ) {
                        ActionControl(
                            row = host,
                            initialEnabled = true,
                            update =
                                host.lunaTreeButton(
                                    node,
                                    bounds.width,
                                    bounds.height,
                                ) { action(node.key, node.actionId) },
                        )
                    } else if (
                        Typography.nativeActionTitle(
                            node,
                        )
                    ) {
                        // TAB appearance makes a toggle. With no icon size the size falls back to
                        // 20.
                        val native =
                            host.actionButton(
                                text =
                                    node.label,
                                x = 0f,
                                width = bounds.width,
                                height = bounds.height,
                                enabled =
                                    node.enabled,
                                tooltip =
                                    node.tooltip,
                                tab =
                                    node.appearance ==
                                        UiButtonAppearance.TAB,
                                labelMeasured = true,
                                iconPath =
                                    node.icon?.path,
                                iconSize =
                                    node.icon?.size
                                        ?: 20f,
                                cutStyle =
                                    node.cutStyle,
                                action = { action(node.key, node.actionId) },
                            )
                        // Enabled and selected state are applied without firing the click
                        // callback. ActionControl.update reapplies them later.
                        host.setStateSilently(
                            native,
                            node.enabled,
                            node.selected,
                        )
                        ActionControl(
                            row = host,
                            initialEnabled = false,
                            update = { next ->
                                host.setStateSilently(native, next.enabled, next.selected)
                            },
                        )
                    } else {
                        ActionControl(
                            row = host,
                            initialEnabled = true,
                            update =
                                host.treeFilterButton(
                                    node,
                                    bounds.width,
                                    bounds.height,
                                ) { action(node.key, node.actionId) },
                        )
                    }
            }

            is UiNode.External,
            is UiNode.Managed,
            -> {
                // Direct content uses its own height as the viewport, and overflow is not allowed
                // here.
                content(
                    state,
                    restored,
                    preparationBindings,
                    resources,
                    leases,
                    root,
                    budget,
                    parent,
                    placement,
                    bounds.height,
                    preparedScroll = false,
                )
            }

            is UiNode.Scroll -> {
                // single() throws unless the scroll has exactly one child placement.
                val panel = surface(root, budget, parent, bounds)
                val child = placement.children.single()
                val panelChild =
                    Global.getSettings().createCustom(
                        placement.contentWidth,
                        placement.contentHeight,
                        null,
                    )
                // When the scope cleans up, the scrolled content panel is hidden.
                resources.own(
                    "scroll-${state.resourceSequence++}/input",
                    release = { panelChild.opacity = 0f },
                )
                // Only a visible External child in PREPARED mode is measured through content() and
                // may exceed the viewport. Any other child is inserted at the planned
                // contentHeight.
                val prepared =
                    child.node is UiNode.External &&
                        child.node.mode ==
                        UiContentMode.PREPARED &&
                        child.visible
                val childSize =
                    if (prepared) {
                        // panelChild is the parent here, not the root, so surface() always creates
                        // a new panel inside it.
                        content(
                            state,
                            restored,
                            preparationBindings,
                            resources,
                            leases,
                            root,
                            budget,
                            panelChild,
                            child,
                            bounds.height,
                            preparedScroll = true,
                        ).second
                    } else {
                        insert(
                            state,
                            texts,
                            row,
                            root,
                            actions,
                            resources,
                            scrolls,
                            plan,
                            budget,
                            restored,
                            preparationBindings,
                            leases,
                            fragments,
                            action,
                            panelChild,
                            child,
                        )
                        placement.contentHeight
                    }
                // Sizes the content panel to the measured or planned height, so the scroll range
                // follows the real content.
                resizeIfChanged(
                    panelChild,
                    placement.contentWidth,
                    childSize,
                )
                val scroller =
                    NativeControls.scrollContent(
                        panel,
                        ContentBox(
                            LayoutRect(0f, 0f, bounds.width, bounds.height),
                            LayoutRect(
                                0f,
                                0f,
                                placement.contentWidth,
                                childSize,
                            ),
                        ),
                    )
                NativeControls.addMeasuredCustom(
                    scroller.element,
                    panelChild,
                )
                // Sets the scroll element's height to childSize, which matches the content box.
                scroller.element.setHeightSoFar(childSize)
                NativeControls.attach(panel, scroller)
                // The identity includes the child's key and, for content nodes, its mode and
                // binding. A saved offset therefore only returns to the same content.
                val contentIdentity =
                    when (
                        val value = child.node
                    ) {
                        is UiNode.External ->
                            "${value.key}/" +
                                "external/${value.mode}/" +
                                value.bindingId
                        is UiNode.Managed ->
                            "${value.key}/" +
                                "managed/${value.bindingId}"
                        else -> value.key
                    }
                // The baseline is the largest valid offset. For example, childSize 500 and height
                // 200 give 300, and childSize 150 gives 0.
                scrolls[node.key] =
                    ScrollControl(
                        element = scroller.scroller,
                        contentIdentity = contentIdentity,
                        baseline =
                            (childSize - bounds.height).coerceAtLeast(0f),
                    )
            }

            is UiNode.Group,
            is UiNode.Padding,
            -> {
                // Each child with a positive size gets its own FragmentSlot, which holds a nested
                // backend. An invisible child still gets a slot, but its nested insert adds no
                // controls.
                val panel = surface(root, budget, parent, bounds)
                if (placement === plan.root) {
                    state.containerSurface = panel
                }
                placement.children.forEach { child ->
                    if (
                        child.bounds.width > 0f &&
                        child.bounds.height > 0f
                    ) {
                        val slot =
                            FragmentSlot(
                                host = panel,
                                action = action,
                                admission = { inputAdmission(resources, state) },
                                contentActive = { activeContent(resources) },
                                contentEnabled = { state.requestedEnabled },
                            )
                        // Keyed by the child node's key. A later child with the same key replaces
                        // the earlier slot in this map.
                        fragments[child.node.key] = slot
                        // Builds and promotes the nested tree immediately. A failure here
                        // propagates out of insert and out of prepareNative.
                        slot.initial(child, plan, restored, preparationBindings)
                    }
                }
            }
        }
    }

    /**
     * An explicit node color wins. Otherwise a SECTION_HEADING uses the table base color and other
     * text uses the value color.
     */
    private fun textColor(
        node: UiNode.Text,
    ): Color =
        node.color
            ?: if (
                node.appearance ==
                UiTextAppearance.SECTION_HEADING
            ) {
                UiPalette.detailTable().base
            } else {
                UiPalette.detailValue()
            }

    /**
     * enabled requires activation plus an enabled and visible request. Leases are transitioned
     * first and then told the requested enabled state. Fragments always receive visible=true
     * because this root's opacity covers visibility. If a lease transition throws, the later steps
     * in this call do not run.
     */
    private fun synchronizeAvailability(
        state: NativeState,
        actions: Map<String, ActionControl>,
        leases: MutableList<LiveLease>,
        fragments: Map<String, FragmentSlot>,
        root: CustomPanelAPI,
    ) {
        state.enabled =
            state.activated &&
                state.requestedEnabled &&
                state.requestedVisible
        actions.values.forEach {
            it.row.setInputEnabled(state.requestedEnabled)
            if (state.activated) {
                it.row.reactivate()
            } else {
                it.row.deactivate()
            }
        }
        transition(leases, state.activated)
        leases.forEach {
            it.lease.setEnabled(state.requestedEnabled)
        }
        fragments.values.forEach {
            it.current
                ?.content
                ?.setAvailability(
                    state.requestedEnabled,
                    true,
                )
        }
        if (state.presented) root.opacity = if (state.requestedVisible) 1f else 0f
    }

    /**
     * Per-tree flags shared by every closure that prepareNative creates. The requested flags start
     * true, while activated and presented start false.
     */
    private class NativeState(
        var currentPlan: UiTreePlan,
        var currentBudget: UiBudget,
    ) {
        var resourceSequence = 0
        var enabled = false
        var requestedEnabled = true
        var requestedVisible = true
        var activated = false
        var presented = false
        var containerSurface: CustomPanelAPI? = null
    }

    /**
     * One nested tree: its own resource scope, the backend that built it, and the prepared result
     * (null until prepareNative returns).
     */
    internal class Fragment(
        val resources: UiResourceScope,
        val backend: UiTreeNativeBackend,
        var content: UiPreparedTree? = null,
    )

    /**
     * Tracks a child subtree through three stages: current is live, staged is being prepared, and
     * retired holds replaced fragments until they are closed. As an inner class it reads the outer
     * bindings and mode.
     */
    internal inner class FragmentSlot(
        private val host: CustomPanelAPI,
        private val action: (String, String) -> Unit,
        private val admission: () -> UiInputAdmission,
        private val contentActive: () -> Boolean,
        private val contentEnabled: () -> Boolean,
    ) {
        var current: Fragment? = null
        internal var staged: Fragment? = null
        internal val retired = mutableListOf<Fragment>()

        /**
         * True once nothing at all is held, which lets settleFragments drop the slot.
         */
        fun empty(): Boolean =
            current == null &&
                staged == null &&
                retired.isEmpty()

        fun pending(): Boolean =
            staged != null ||
                retired.isNotEmpty() ||
                current?.content?.hasPendingCleanup() == true

        /**
         * Only one fragment can be staged at a time. It is staged before preparation. If
         * preparation fails, the slot clears staged only when closing the scope succeeds; a failed
         * close leaves it staged so that a later settle can retry it.
         */
        private fun prepare(
            placement: UiTreePlacement,
            plan: UiTreePlan,
            restored: Map<String, UiTreeContentState> = emptyMap(),
            bindings: UiTreeBindings = this@UiTreeNativeBackend.bindings,
        ): Fragment {
            check(staged == null)
            val bounds = placement.bounds
            val fragment =
                Fragment(
                    resources = UiResourceScope(),
                    backend =
                        UiTreeNativeBackend(
                            host = host,
                            budget =
                                UiBudget(
                                    bounds.x,
                                    bounds.y,
                                    bounds.width,
                                    bounds.height,
                                ),
                            bindings = bindings,
                            mode = mode,
                            nativeDriver = false,
                            contentActive = contentActive,
                            admission = admission,
                        ),
                )
            staged = fragment
            try {
                fragment.content =
                    fragment.backend.prepareNative(
                        plan = plan.subtree(placement),
                        resources = fragment.resources,
                        action = action,
                        restored = restored,
                    )
                // Starts with the parent's requested enabled state and always visible.
                fragment.content?.setAvailability(
                    contentEnabled(),
                    true,
                )
                return fragment
            } catch (error: Throwable) {
                runCatching { fragment.resources.close() }
                    .onSuccess { staged = null }
                    .exceptionOrNull()
                    ?.let(error::addSuppressed)
                throw error
            }
        }

        /**
         * Prepares the first fragment and promotes it straight from staged to current.
         */
        fun initial(
            placement: UiTreePlacement,
            plan: UiTreePlan,
            restored: Map<String, UiTreeContentState>,
            bindings: UiTreeBindings,
        ) {
            current =
                prepare(
                    placement,
                    plan,
                    restored,
                    bindings,
                )
            staged = null
        }

        /**
         * First tries an incremental update of the current content. Otherwise it captures scroll
         * and content state from the old fragment, prepares a candidate with them and restores its
         * scroll. The caller must then commit or discard the returned change.
         */
        fun change(
            placement: UiTreePlacement,
            plan: UiTreePlan,
            affected: Set<String>,
            replacements: Set<String>,
            bindings: UiTreeBindings,
        ): UiPreparedChange {
            val bounds = placement.bounds
            val old = checkNotNull(current)
            (old.content)
                ?.prepareUpdate(
                    plan.subtree(placement),
                    UiBudget(
                        bounds.x,
                        bounds.y,
                        bounds.width,
                        bounds.height,
                    ),
                    affected,
                    replacements,
                    bindings,
                )
                ?.let { return it }
            // Captured before the candidate is prepared, while the old content is still intact.
            val scroll = old.content?.scrollState().orEmpty()
            val candidate =
                prepare(
                    placement = placement,
                    plan = plan,
                    restored =
                        old.content
                            ?.contentState()
                            .orEmpty(),
                    bindings = bindings,
                )
            // If restoring the scroll fails, the candidate is closed, and staged is cleared only
            // when that close succeeds.
            try {
                candidate.content?.restoreScroll(scroll)
            } catch (error: Throwable) {
                runCatching { candidate.resources.close() }
                    .onSuccess { staged = null }
                    .exceptionOrNull()
                    ?.let(error::addSuppressed)
                throw error
            }
            var committed = false
            return object : UiPreparedChange {
                /**
                 * Commit happens only once. The old fragment moves to retired instead of being
                 * closed, so its cleanup waits for settleFragments.
                 */
                override fun commit() {
                    if (committed) return
                    committed = true
                    staged = null
                    current = candidate
                    retired += old
                }

                /**
                 * Ignored after a commit. Otherwise the slot unstages the candidate and closes its
                 * scope.
                 */
                override fun close() {
                    if (committed) return
                    staged = null
                    candidate.resources.close()
                }
            }
        }

        /**
         * Retires the scopes of the staged, current and retired fragments.
         */
        fun retire(
        ) {
            all { it.resources.retire() }
        }

        /**
         * The finally block drops every fragment whose scope reports closed, even when one close
         * threw.
         */
        fun close(
        ) {
            try {
                all {
                    it.resources.close()
                }
            } finally {
                if (
                    current?.resources?.isClosed ==
                    true
                ) {
                    current = null
                }
                if (
                    staged?.resources?.isClosed ==
                    true
                ) {
                    staged = null
                }
                retired.removeAll {
                    it.resources.isClosed
                }
            }
        }

        /**
         * Order is staged, then current, then retired. Every fragment is attempted, and the first
         * error is rethrown with the rest suppressed.
         */
        private fun all(
            action: (Fragment) -> Unit,
        ) {
            val errors =
                (listOfNotNull(staged, current) +
                        retired)
                    .distinct()
                    .mapNotNull {
                        runCatching {
                            action(it)
                        }.exceptionOrNull()
                    }
            errors.firstOrNull()?.let { first ->
                errors.drop(1).filter { it !== first }.forEach(first::addSuppressed)
                throw first
            }
        }
    }

    /**
     * Binds a button to the row that hosts it and to the callback that applies a later node's
     * enabled and selected state.
     */
    private data class ActionControl(
        val row: FilterRow,
        val initialEnabled: Boolean,
        val update: (UiNode.Button) -> Unit,
    )

    /**
     * baseline is the largest valid yOffset, which restoreScroll uses to clamp.
     */
    private data class ScrollControl(
        val element: ScrollPanelAPI?,
        val contentIdentity: String,
        val baseline: Float,
    )

    /**
     * state holds the content identity string from content(), which contentState pairs with the
     * captured value. phase guards against lease calls in the wrong order.
     */
    private class LiveLease(
        val key: String,
        val state: String,
        val lease: UiContentLease,
    ) {
        private var phase =
            LeasePhase.PREPARED
        private var closed = false

        // Closed by the scope that owns the lease; a closed lease is never reactivated.
        fun close() {
            closed = true
            lease.close()
        }

        /**
         * Runs only from PREPARED or INACTIVE. On failure the phase becomes INACTIVE and the lease
         * is deactivated, with that error suppressed onto the original.
         */
        fun activate() {
            if (phase == LeasePhase.PREPARED || phase == LeasePhase.INACTIVE) {
                phase =
                    LeasePhase.ACTIVATING
                try {
                    lease.reactivate()
                    phase =
                        LeasePhase.ACTIVE
                } catch (error: Throwable) {
                    phase =
                        LeasePhase.INACTIVE
                    runCatching {
                        lease.deactivate()
                    }.exceptionOrNull()
                        ?.let(error::addSuppressed)
                    throw error
                }
            }
        }

        /**
         * An INACTIVE lease that is still open is reactivated directly, and a PREPARED one goes
         * through activate. An ACTIVE lease, or one that is closed while INACTIVE, is left as it
         * is.
         */
        fun reactivate() {
            if (phase == LeasePhase.INACTIVE && !closed) {
                lease.reactivate()
                phase =
                    LeasePhase.ACTIVE
            } else if (phase == LeasePhase.PREPARED) {
                activate()
            }
        }

        /**
         * Only an ACTIVE or ACTIVATING lease is deactivated, so repeated calls do nothing.
         */
        fun deactivate() {
            if (phase == LeasePhase.ACTIVE || phase == LeasePhase.ACTIVATING) {
                lease.deactivate()
                phase =
                    LeasePhase.INACTIVE
            }
        }
    }

    /**
     * PREPARED is the state before first activation; ACTIVATING covers the reactivate call; ACTIVE
     * and INACTIVE then alternate.
     */
    internal enum class LeasePhase {
        PREPARED,
        ACTIVATING,
        ACTIVE,
        INACTIVE,
    }

    private enum class UpdateKind {
        REPLACE,
        KEEP,
        CONTAINER,
        STATE,
        CONTENT,
    }
}
