/*
 * Lays out a vertical column of picker widgets, measures it once against a fixed or scrolling
 * width, and then mounts it as a keyed UI tree in which widgets with native content become
 * external slots and empty widgets become spacers. Widgets must be added first, then measured with
 * measureFixed or measureRail, then arranged, and only then inserted or wrapped as retained
 * content. Measurement compiles a geometry and a plan, and those two objects drive arrangement,
 * native binding and later updates. A RegionLease carries the mounted tree, the frame it was built
 * for and the per-slot inputs. Updates compare against these to decide whether a slot keeps its
 * content revision or whether the whole update is refused.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.CustomPanelAPI

import calvavo.api.ui.UiAlignment
import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiEdges
import calvavo.api.ui.UiExternalContent
import calvavo.api.ui.UiNode
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeBindings
import calvavo.api.ui.UiTreeDescription
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.game.ui.NativePanelTree
import calvavo.geometry.LayoutRect
import calvavo.ui.layout.LayoutAlignment
import calvavo.ui.layout.LayoutColumn
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.LayoutInsets
import calvavo.ui.layout.LayoutNode
import calvavo.ui.layout.LayoutStyle
import calvavo.ui.layout.SidebarLayout
import calvavo.ui.layout.Spacer
import calvavo.ui.layout.UiGeometryCompilation
import calvavo.ui.layout.UiGeometryDemand
import calvavo.ui.layout.UiTreePlan

/**
 * Measurement-first vertical layout for one picker region.
 *
 * Children are measured against the width left after padding and margins, and
 * arranged against the finally reported width.
 */
class PanelLayout(
    private val gap: Float = LayoutDefinitions.sidebarGap,
    private val insets: LayoutInsets = LayoutInsets()
) {
    /**
     * Secondary constructor that applies the same padding to all four sides.
     */
    constructor(gap: Float = LayoutDefinitions.sidebarGap, padding: Float) :
        this(gap, LayoutInsets(padding, padding, padding, padding))

    /**
     * Root column that holds every widget node plus any divider spacers, in the order they were
     * added; its rect becomes the region's reported bounds.
     */
    private val column = LayoutColumn(
        id = "panel",
        style = LayoutStyle(padding = insets, gap = gap)
    )
    /**
     * Widgets in add order; this list, unlike the column's children, has no spacers, so divider
     * projection pairs real widgets only.
     */
    private val widgets = mutableListOf<Widget>()
    /**
     * Set by the first measurement and never cleared, which closes add() to further widgets.
     */
    private var measured = false
    /**
     * Compiled tree geometry; stays null when the measured width or height was not positive.
     */
    private var regionGeometry: UiGeometryCompilation? = null
    /**
     * Plan from the latest measurement; arrange and height allocation read child bounds from it by
     * key.
     */
    private var regionPlan: UiTreePlan? = null
    /**
     * Reset by every measurement and set by arrange, so insertion always follows a fresh
     * arrangement.
     */
    private var regionArranged = false

    val rect: LayoutRect
        get() = column.rect

    /**
     * Throws if no positive-size measurement has produced a compiled geometry.
     */
    internal fun compiledGeometry(): UiGeometryCompilation =
        checkNotNull(regionGeometry) { "Panel region must be measured before composition" }

    /**
     * Tree keys are unique because measureRegion rejects blank or duplicate node ids.
     */
    private fun key(node: LayoutNode): String = "picker.region.${node.id}"

    /**
     * A widget with dividerBefore gets a gap-high spacer ahead of it, but only when it is not the
     * first widget.
     */
    fun add(widget: Widget): Widget {
        check(!measured) { "Panel slots must be registered before measurement" }
        if (widget.dividerBefore && widgets.isNotEmpty()) {
            column.add(Spacer(id = "before-${widget.node.id}", height = gap))
        }
        column.add(widget.node)
        widgets.add(widget)
        return widget
    }

    /**
     * A widget without native content becomes a spacer in the tree, so it must have measured to
     * zero height.
     */
    private fun validateEmptySlots() {
        widgets.filterNot(Widget::hasNativeContent).forEach { widget ->
            require(widget.node.rect.height == 0f) {
                "panel_empty_widget_requires_zero_height"
            }
        }
    }

    /**
     * Non-scrolling case: viewport, native content and layout content all equal the measured
     * column bounds at the origin.
     */
    fun measureFixed(width: Float): PanelLayoutMeasurement {
        measureRegion(width, minimumHeight = 0f)
        val bounds = LayoutRect(0f, 0f, column.rect.width, column.rect.height)
        return PanelLayoutMeasurement(
            viewport = bounds.copy(),
            nativeContent = bounds.copy(),
            layoutContent = bounds.copy(),
            scrollRequired = false
        )
    }

    /**
     * Scrolling rail: the viewport is clamped to at least 1x1 and content is laid out at a stable
     * width, so measurement does not depend on whether a scrollbar appears.
     */
    fun measureRail(viewWidth: Float, viewHeight: Float): PanelLayoutMeasurement {
        val viewportWidth = viewWidth.coerceAtLeast(1f)
        val viewportHeight = viewHeight.coerceAtLeast(1f)
        val layoutWidth = SidebarLayout.stableContentWidth(viewportWidth)
        measureRegion(layoutWidth, minimumHeight = viewportHeight)
        // Content is never shorter than the viewport, because measureRegion already pads the
        // height to viewportHeight.
        val contentHeight = column.rect.height.coerceAtLeast(viewportHeight)
        // The 0.5 tolerance ignores rounding: a 300 viewport with 300.4 of content does not
        // scroll.
        val scrollRequired = contentHeight > viewportHeight + 0.5f
        // Only the native panel width reacts to the scrollbar; layoutContent keeps the stable
        // width and is shifted by the scroll-dependent offset.
        val nativeWidth = SidebarLayout.contentWidth(viewportWidth, scrollRequired)
        return PanelLayoutMeasurement(
            viewport = LayoutRect(0f, 0f, viewportWidth, viewportHeight),
            nativeContent = LayoutRect(0f, 0f, nativeWidth, contentHeight),
            layoutContent = LayoutRect(
                SidebarLayout.stableContentOffset(scrollRequired),
                0f,
                layoutWidth,
                contentHeight
            ),
            scrollRequired = scrollRequired
        )
    }

    /**
     * Measures every child, builds a tree description that mirrors the column, compiles it, and
     * writes the planned heights back into the nodes.
     */
    private fun measureRegion(width: Float, minimumHeight: Float) {
        measured = true
        regionArranged = false
        val nodes = column.childrenCopy()
        require(
            nodes.all { it.id.isNotBlank() } &&
                nodes.map(LayoutNode::id).distinct().size == nodes.size
        ) { "panel_region_duplicate_or_blank_identity" }
        // Each child gets the width minus panel insets and its own horizontal margins; a negative
        // remainder fails instead of measuring at a negative width.
        nodes.forEach { node ->
            val available = width - insets.horizontal - node.style.margin.horizontal
            require(available >= 0f) { "panel: padding_budget_unavailable" }
            node.measure(available)
        }
        // Example with vertical insets 8, gap 4 and three zero-margin children of heights 10, 20
        // and 30: 8 + 4*2 + 0 + 60 = 76.
        val naturalHeight = insets.vertical +
            gap * (nodes.size - 1).coerceAtLeast(0) +
            nodes.sumOf {
                (it.style.margin.top + (it.style.margin.bottom + it.gapAfter)).toDouble()
            }.toFloat() +
            nodes.sumOf { it.rect.height.toDouble() }.toFloat()
        val height = maxOf(naturalHeight, minimumHeight)
        validateEmptySlots()
        val externalNodes = widgets.filter(Widget::hasNativeContent).map(Widget::node).toSet()
        // Each child's measured height is pinned as its min and preferred height, and gapAfter is
        // folded into the bottom margin, so the tree plan reproduces the column's spacing.
        val children = nodes.map { node ->
            val s = node.style
            val style = UiNodeStyle(
                minWidth = s.minWidth,
                preferredWidth = s.preferredWidth,
                maxWidth = s.maxWidth,
                minHeight = node.rect.height,
                preferredHeight = node.rect.height,
                maxHeight = maxOf(node.rect.height, s.maxHeight),
                grow = s.flexGrow,
                margin = UiEdges(
                    s.margin.left,
                    s.margin.top,
                    s.margin.right,
                    s.margin.bottom + node.gapAfter
                ),
                alignment = when (s.horizontalAlignment) {
                    LayoutAlignment.Start -> UiAlignment.START
                    LayoutAlignment.Center -> UiAlignment.CENTER
                    LayoutAlignment.End -> UiAlignment.END
                    LayoutAlignment.Stretch -> UiAlignment.STRETCH
                }
            )
            // Native-content widgets become PREPARED external slots whose binding id equals their
            // key, with revision 0 until fragmentGeometry assigns one; every other node, including
            // divider spacers, becomes a plain spacer.
            val key = key(node)
            if (node in externalNodes) {
                UiNodes.external(key, key, 0L, UiContentMode.PREPARED, style = style)
            } else {
                UiNodes.spacer(key, style = style)
            }
        }
        val description = UiTreeDescription(
            0L,
            UiNodes.column(
                "picker.region",
                children,
                UiNodeStyle(
                    gap = gap,
                    padding = UiEdges(insets.left, insets.top, insets.right, insets.bottom)
                )
            )
        )
        // Compilation needs a positive budget; otherwise only bounds are measured, and
        // regionGeometry stays null.
        val geometry = if (width > 0f && height > 0f) {
            UiGeometryCompilation.compile(description, UiBudget(0f, 0f, width, height))
        } else {
            null
        }
        regionGeometry = geometry
        val plan = geometry?.plan
            ?: UiGeometryCompilation.measureBounds(description, width, height)
        regionPlan = plan
        // Heights are taken back from the plan so the nodes agree with what the tree will actually
        // allocate.
        nodes.forEach { node ->
            node.allocateHeight(checkNotNull(plan.boundsInRoot(key(node))).height)
        }
        column.rect.x = 0f
        column.rect.y = 0f
        column.rect.width = width
        column.rect.height = height
    }

    /**
     * Positions children at the plan's bounds shifted right by x; the top is always y 0.
     */
    fun arrange(width: Float, x: Float = 0f) {
        val geometry = regionGeometry
        val plan = checkNotNull(regionPlan) { "Panel region must be measured before arrangement" }
        // Arrangement must use the exact width that was measured, since the plan was computed for
        // it.
        require(width == column.rect.width) { "panel_region_final_width_changed" }
        // Re-anchors the compiled geometry at the horizontal offset used for the children.
        regionGeometry = geometry?.atOrigin(x, 0f)
        column.rect.x = x
        column.rect.y = 0f
        column.childrenCopy().forEach { node ->
            val bounds = checkNotNull(plan.boundsInRoot(key(node)))
            node.arrange(x + bounds.x, bounds.y, bounds.width)
        }
        regionArranged = true
    }

    fun arrange(measurement: PanelLayoutMeasurement) {
        // Vertical offsets are not supported, so the layout content must start at y 0; its x and
        // width are passed on.
        require(measurement.layoutContent.y == 0f) { "panel_region_vertical_origin_unavailable" }
        arrange(measurement.layoutContent.width, measurement.layoutContent.x)
    }

    /**
     * Builds external-content bindings keyed like the tree nodes, only for widgets that have
     * native content.
     */
    private fun fragmentBindings(side: FilterRow): UiTreeBindings {
        val widgetsByNode = widgets.associateBy { widget -> widget.node }
        return UiTreeBindings(
            column.childrenCopy().mapNotNull { node ->
                val widget = widgetsByNode[node]
                if (widget == null || !widget.hasNativeContent) {
                    null
                } else {
                    // Prepared widgets supply their own binding; all others are rendered directly
                    // into a fresh tree section.
                    key(node) to if (widget is PreparedWidget) {
                        widget.binding(side, node)
                    } else {
                        object : UiExternalContent {
                            override fun prepare(
                                context: UiContentPreparation
                            ): UiContentLease {
                                // The section takes the size from the budget the tree allocated,
                                // and its input gates delegate to the preparation context.
                                val section = side.treeSection(
                                    context.surface,
                                    width = context.budget.width,
                                    height = context.budget.height,
                                    qualified = context::acceptsInput,
                                    contentActive = context::isContentActive,
                                    admission = context::inputAdmission
                                )
                                // Input cancellation is handed to the context's cleanup, which is
                                // why the lease's close does nothing.
                                context.deferCleanup("widget") {
                                    NativePanelTree.cancelInputs(section.panel)
                                }
                                // A local copy of the node sized to the budget, so the widget
                                // renders at the allocated size rather than the shared node's
                                // rect.
                                val local = LayoutNode(
                                    node.id,
                                    context.budget.height,
                                    node.gapAfter,
                                    node.style
                                )
                                local.rect.width = context.budget.width
                                local.rect.height = context.budget.height
                                widget.render(section, local)
                                // The lease reports the budget height and maps enable, deactivate
                                // and reactivate to the section's input flag.
                                return object : UiContentLease {
                                    override val contentHeight: Float = context.budget.height
                                    override fun setEnabled(value: Boolean) {
                                        section.setInputEnabled(value)
                                    }

                                    override fun deactivate() {
                                        section.setInputEnabled(false)
                                    }

                                    override fun reactivate() {
                                        section.setInputEnabled(true)
                                    }

                                    override fun close() {}
                                }
                            }
                        }
                    }
                }
            }.toMap()
        )
    }

    /**
     * Only widgets with contentInputs appear; for plain widgets the inputs also include the
     * current rect size and the render inputs of the node's subtree.
     */
    private fun fragmentInputs(): Map<String, List<Any?>> =
        widgets.mapNotNull { widget ->
            widget.contentInputs?.let { contentInputs ->
                key(widget.node) to if (widget is PreparedWidget) {
                    contentInputs.toList()
                } else {
                    contentInputs +
                        widget.node.rect.width +
                        widget.node.rect.height +
                        renderInputs(widget.node)
                }
            }
        }.toMap()

    /**
     * Depth-first search: a node that is a UiGeometryDemand contributes one entry and its children
     * are not visited; other nodes contribute their children's entries in order.
     */
    private fun renderInputs(node: LayoutNode): List<Any?> {
        if (node is UiGeometryDemand) return listOf(node.renderInputs())
        return node.childrenCopy().flatMap { renderInputs(it) }
    }

    /**
     * Recompiles the measured region with fresh content revisions for its external slots, using
     * the original budget.
     */
    private fun fragmentGeometry(
        revision: Long,
        previous: RegionLease? = null
    ): UiGeometryCompilation {
        val original = compiledGeometry()
        val root = original.description.root as UiNode.Group
        val inputs = fragmentInputs()
        // An external slot keeps its content revision while its inputs are unchanged.
        val revisions = widgets.associate { widget ->
            val key = key(widget.node)
            // The slot as it appears in the previous lease's plan; it is null when there is no
            // previous lease or when the key was not external.
            val old = previous?.geometry?.plan?.byKey?.get(key)?.node as? UiNode.External
            // Reuse needs equal inputs on both sides; a widget without contentInputs is absent
            // from the map and so always gets the new revision.
            key to if (
                old != null &&
                inputs.containsKey(key) &&
                (previous?.inputs ?: emptyMap()).containsKey(key) &&
                inputs[key] == previous?.inputs?.get(key)
            ) {
                old.contentRevision
            } else {
                revision
            }
        }
        // Spacers pass through unchanged; external slots are rebuilt with only their revision
        // replaced.
        val children = root.children.map { child ->
            if (child is UiNode.External) {
                UiNodes.external(
                    key = child.key,
                    bindingId = child.bindingId,
                    contentRevision = revisions.getValue(child.key),
                    mode = child.mode,
                    style = child.style,
                    visibility = child.visibility
                )
            } else {
                child
            }
        }
        return UiGeometryCompilation.compile(
            UiTreeDescription(
                revision,
                UiNodes.column(root.key, children, root.style, root.visibility)
            ),
            original.budget
        )
    }

    /**
     * Called with the lease this layout produced; any other lease type fails the cast.
     */
    internal fun recordSurface(lease: UiContentLease, surface: CustomPanelAPI) {
        (lease as RegionLease).surface = surface
    }

    /**
     * Arranges for the measurement, then returns retained content whose updates are accepted only
     * while the frame stays compatible.
     */
    internal fun retainedContent(
        measurement: PanelLayoutMeasurement,
        publish: (CustomPanelAPI) -> Unit,
        build: (UiContentPreparation) -> UiContentLease
    ): UiExternalContent {
        arrange(measurement)
        // Deep-copies the rects so the frame cannot change afterwards, because later frame
        // comparisons use equality.
        val frame = measurement.copy(
            viewport = measurement.viewport.copy(),
            nativeContent = measurement.nativeContent.copy(),
            layoutContent = measurement.layoutContent.copy()
        )
        return object : UiRetainedContent {
            // The builder must return a RegionLease; the frame is stamped on it and its surface is
            // published before it is returned.
            override fun prepare(context: UiContentPreparation): UiContentLease {
                val lease = build(context)
                check(lease is RegionLease) { "picker_region_lease_mismatch" }
                lease.frame = frame
                publish(lease.surface)
                return lease
            }

            override fun allowsUpdate(
                lease: UiContentLease,
                revision: Long,
                budget: UiBudget
            ): Boolean {
                val old = lease as? RegionLease ?: return false
                val previous = old.frame
                // True only when neither frame scrolls and every x, y and width matches, so the
                // frames can differ in height alone.
                val heightOnlyReflow = previous != null &&
                    !previous.scrollRequired &&
                    !frame.scrollRequired &&
                    previous.viewport.x == frame.viewport.x &&
                    previous.viewport.y == frame.viewport.y &&
                    previous.viewport.width == frame.viewport.width &&
                    previous.nativeContent.x == frame.nativeContent.x &&
                    previous.nativeContent.y == frame.nativeContent.y &&
                    previous.nativeContent.width == frame.nativeContent.width &&
                    previous.layoutContent.x == frame.layoutContent.x &&
                    previous.layoutContent.y == frame.layoutContent.y &&
                    previous.layoutContent.width == frame.layoutContent.width
                // Refused when the lease is retired, when the frame changed by more than height,
                // or when the budget no longer equals the viewport size; a lease whose frame was
                // never set always fails here.
                if (
                    old.closed ||
                    (previous != frame && !heightOnlyReflow) ||
                    budget.width != frame.viewport.width ||
                    budget.height != frame.viewport.height
                ) {
                    if (RefitSettings.dumpUiDiagnostics) {
                        RFDebugLog.diagnostic(
                            "ui_tree_native",
                            "ui-tree",
                            null,
                            "picker.region",
                            "update",
                            "refused",
                            "picker_region_frame_changed",
                            mapOf(
                                "before" to old.frame.toString(),
                                "after" to frame.toString()
                            )
                        )
                    }
                    return false
                }
                // Once the frame allows it, the decision goes to the prepared tree, which checks
                // the recompiled plan and fresh bindings.
                val next = fragmentGeometry(revision, old)
                return old.preparedTree.allowsUpdate(
                    plan = next.plan,
                    budget = next.budget,
                    affected = next.plan.byKey.keys,
                    replacements = emptySet(),
                    bindings = fragmentBindings(old.side)
                )
            }

            override fun prepareUpdate(
                lease: UiContentLease,
                revision: Long,
                budget: UiBudget
            ): UiPreparedChange {
                // Repeats the preflight so that an update is never prepared which allowsUpdate
                // would reject.
                check(allowsUpdate(lease, revision, budget)) {
                    "picker_region_update_not_preflighted"
                }
                val old = lease as RegionLease
                val next = fragmentGeometry(revision, old)
                val nextInputs = fragmentInputs()
                val bindings = fragmentBindings(old.side)
                // Dividers are projected now, from the rects of the latest arrangement, and
                // applied only on commit.
                val dividers = dividerProjection()
                val native = checkNotNull(
                    old.preparedTree.prepareUpdate(
                        plan = next.plan,
                        budget = next.budget,
                        affected = next.plan.byKey.keys,
                        replacements = emptySet(),
                        bindings = bindings
                    )
                )
                return object : UiPreparedChange {
                    // The native change is committed first; then the lease records the new frame,
                    // height, geometry and inputs, so the next fragmentGeometry compares against
                    // what is now mounted.
                    override fun commit() {
                        native.commit()
                        old.preparedTree.adoptBindings(bindings)
                        old.preparedTree.adoptPlan(next.plan)
                        old.side.panel.position.setSize(
                            frame.nativeContent.width,
                            frame.nativeContent.height
                        )
                        old.frame = frame
                        old.contentHeight = budget.height
                        old.geometry = next
                        old.inputs = nextInputs
                        old.side.replaceDividers(dividers)
                        publish(old.surface)
                    }

                    // Closing an uncommitted change discards only the native preparation and
                    // leaves the lease's state alone.
                    override fun close() = native.close()
                }
            }
        }
    }

    /**
     * Mounts the arranged region into the side panel as a native tree and returns the lease that
     * owns it.
     */
    internal fun insertFragment(
        side: FilterRow,
        context: UiContentPreparation
    ): UiContentLease {
        context.requirePreparing()
        check(regionArranged) {
            "Panel region must consume its final tree measurement before insertion"
        }
        column.requireNativeOverflowSupport()
        // With no previous lease, every external slot takes the context's content revision.
        val geometry = fragmentGeometry(context.contentRevision)
        // The resource scope is released through the context's cleanup; the lease's close releases
        // the same scope.
        val resources = UiResourceScope()
        context.deferCleanup("picker-region-fragment", resources)
        val bindings = fragmentBindings(side)
        val plan = geometry.validate(geometry.description, geometry.budget, bindings)
        val content = UiTreeNativeBackend(
            side.panel,
            geometry.budget,
            bindings,
            context.driveMode,
            false,
            {
                // Content counts as active only while both the context and the side's tree content
                // are active.
                context.isContentActive() && side.treeContentActive()
            },
            context::inputAdmission
        ).prepare(
            description = geometry.description,
            plan = plan,
            resources = resources,
            action = { _, _ ->
                error("picker_region_native_actions_only")
            }
        )
        // Registering deactivate means the driver is stopped when the resource scope is released.
        resources.own(
            key = "fragment-driver",
            retire = content::deactivate,
            release = {}
        )
        if (RefitSettings.dumpUiDiagnostics) {
            val lifecycle = RFDebugLog.lifecycle(side.panel, "picker")
            RFDebugLog.diagnostic(
                "picker_region_tree",
                "picker",
                lifecycle,
                "filter_region",
                "mount",
                "success",
                fields = mapOf(
                    "assembly" to "page-fragment",
                    "driveOwner" to "picker.page",
                    "ports" to bindings.external.size
                )
            )
        }
        // Dividers are placed from the arranged widget rects before the lease is handed out.
        side.replaceDividers(dividerProjection())
        return RegionLease(
            side = side,
            geometry = geometry,
            inputs = fragmentInputs(),
            preparedTree = content,
            resources = resources,
            contentHeight = context.budget.height
        )
    }

    /**
     * Each neighbouring pair of widgets gets a divider centred in the space between them unless
     * the upper one is a heading. Example: above spans y 10 to 30, below starts at 40, thin height
     * 1, so y = 30 + 5 - 0.5 = 34.5; the Boolean marks the thicker 2-unit divider.
     */
    private fun dividerProjection(): List<Pair<LayoutRect, Boolean>> =
        widgets.zipWithNext().mapNotNull { (above, below) ->
            if (above is HeadingWidget) return@mapNotNull null
            val top = above.node.rect.y + above.node.rect.height
            val bottom = below.node.rect.y
            val height = if (below.dividerBefore) 2f else 1f
            LayoutRect(
                column.rect.x,
                top + (bottom - top) / 2f - height / 2f,
                column.rect.width,
                height
            ) to below.dividerBefore
        }

    /**
     * Lease for a mounted region: it holds the tree, the geometry and inputs used for revision
     * reuse, and the frame used to check whether an update is allowed.
     */
    private class RegionLease(
        val side: FilterRow,
        var geometry: UiGeometryCompilation,
        var inputs: Map<String, List<Any?>>,
        override val preparedTree: UiPreparedTree,
        private val resources: UiResourceScope,
        override var contentHeight: Float
    ) : UiPreparedContentLease {
        override fun close() = resources.close()
        /**
         * A lease counts as closed once its resource scope has retired.
         */
        val closed: Boolean
            get() = resources.isRetired
        /**
         * Stays null until retained content prepares the lease, so updates are refused until then.
         */
        var frame: PanelLayoutMeasurement? = null
        /**
         * Defaults to the side's panel until recordSurface replaces it; this is the surface that
         * gets published.
         */
        var surface: CustomPanelAPI = side.panel
    }
}
