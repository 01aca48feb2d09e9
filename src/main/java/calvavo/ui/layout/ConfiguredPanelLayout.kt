/*
 * Turns a configured layout tree into absolute rectangles for every node and picker slot inside
 * the given bounds. describe converts config nodes into a UiTreeDescription, merging slot size
 * bindings and metric references into each node's style. compilePage validates the bounds and runs
 * UiGeometryCompilation with a budget capped by the root's maximum size. It then shifts each
 * node's root-relative bounds by bounds.x and bounds.y and checks containment, slot width and slot
 * overlap. The try variants report argument, lookup and state errors through onFailure and return
 * null, while compile lets them propagate.
 */
package calvavo.ui.layout

import kotlin.math.max
import kotlin.math.min
import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiNode
import calvavo.api.ui.UiNodeBounds
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiRowSizing
import calvavo.api.ui.UiTreeDescription
import calvavo.api.ui.UiVisibility
import calvavo.geometry.LayoutRect
import calvavo.geometry.RectGeometry

object ConfiguredPanelLayout {
    data class Failure(val nodeId: String, val stage: String, val available: LayoutRect, val reason: String)
    class Rejected(val failure: Failure) : IllegalArgumentException("${failure.nodeId}:${failure.stage}:${failure.reason}; available=${failure.available}")
    data class CompiledPage(val projected: PanelRootPlan, val geometry: UiGeometryCompilation)
    /**
     * Returns only the projected plan; on failure onFailure receives the Failure and the result is
     * null.
     */
    fun tryCompile(
        root: LayoutConfigNode,
        bounds: LayoutRect,
        bindings: Map<PickerSlot, PanelSlotSize>,
        metrics: Map<String, Float> = emptyMap(),
        visibility: Map<String, UiVisibility> = emptyMap(),
        onFailure: (Failure) -> Unit = {}
    ): PanelRootPlan? = tryCompilePage(root, bounds, bindings, metrics, visibility, onFailure)?.projected

    internal fun tryCompilePage(
        root: LayoutConfigNode,
        bounds: LayoutRect,
        bindings: Map<PickerSlot, PanelSlotSize>,
        metrics: Map<String, Float>,
        visibility: Map<String, UiVisibility> = emptyMap(),
        onFailure: (Failure) -> Unit = {}
    ): CompiledPage? {
        return try {
            compilePage(root, bounds, bindings, metrics, visibility)
        } catch (error: RuntimeException) {
            // require failures, map getValue misses, error and checkNotNull raise exactly these
            // three types, so they become a Failure tagged with the root id; any other runtime
            // exception is rethrown.
            if (error is IllegalArgumentException || error is NoSuchElementException || error is IllegalStateException) {
                onFailure(Failure(root.id, "configured_tree", bounds.copy(), error.message ?: "invalid_layout"))
                null
            } else throw error
        }
    }

    fun describe(
        root: LayoutConfigNode,
        bindings: Map<PickerSlot, PanelSlotSize>,
        metrics: Map<String, Float>,
        visibility: Map<String, UiVisibility> = emptyMap()
    ): UiTreeDescription {
        // Shared by reserve and contentKey: every config id is reserved before any content key is
        // generated, so a generated key can never equal a node id, and a repeated node id fails
        // the require.
        val keys = HashSet<String>()
        fun reserve(config: LayoutConfigNode) {
            require(keys.add(config.id)) { "configured_panel_duplicate_key:${config.id}" }
            config.children.forEach(::reserve)
        }
        reserve(root)
        // Appends ":content" until the key is not taken by any node.
        fun contentKey(id: String): String {
            var key = "$id:content"
            // With nodes "a" and "a:content" both present, slot "a" gets "a:content:content".
            while (!keys.add(key)) key = "$key:content"
            return key
        }
        // An unset value falls back to the default, and a reference to a name absent from metrics
        // throws NoSuchElementException.
        fun LayoutMetricValue?.resolve(default: Float): Float = when (this) {
            null -> default
            is LayoutMetricValue.Literal -> value
            is LayoutMetricValue.Reference -> metrics.getValue(name)
        }
        fun describeNode(config: LayoutConfigNode): UiNode {
            // Non-slot nodes get a zero binding, while a slot missing from bindings throws.
            val binding = (config as? LayoutConfigNode.Slot)?.let { bindings.getValue(it.slot) } ?: PanelSlotSize(0f)
            val maxWidth = config.style.maxWidth.resolve(Float.POSITIVE_INFINITY)
            val maxHeight = config.style.maxHeight.resolve(Float.POSITIVE_INFINITY)
            // Binding sizes act as floors and default preferred sizes: with binding height 24,
            // style minHeight 10, no preferredHeight and maxHeight 100, minHeight is 24 and
            // preferredHeight is 24.
            val style = UiNodeStyle(
                minWidth = max(binding.minWidth, config.style.minWidth.resolve(0f)),
                preferredWidth = min(config.style.preferredWidth.resolve(binding.minWidth), maxWidth),
                maxWidth = maxWidth,
                minHeight = max(binding.height, config.style.minHeight.resolve(0f)),
                preferredHeight = min(config.style.preferredHeight.resolve(binding.height), maxHeight),
                maxHeight = maxHeight,
                gap = config.style.gap.resolve(0f),
                grow = config.style.growMetric.resolve(config.style.grow)
            )
            // Scroll is described as a plain column, and a slot becomes a column whose single
            // external child, under the generated content key, grows to fill it.
            return when (config) {
                is LayoutConfigNode.Row -> UiNodes.row(config.id, config.children.map(::describeNode), UiRowSizing.PREFERRED, style)
                is LayoutConfigNode.Column -> UiNodes.column(config.id, config.children.map(::describeNode), style)
                is LayoutConfigNode.Scroll -> UiNodes.column(config.id, config.children.map(::describeNode), style)
                is LayoutConfigNode.Slot -> UiNodes.column(
                    config.id,
                    listOf(UiNodes.external(contentKey(config.id), config.slot.name, 0L, UiContentMode.PREPARED, UiNodeStyle(grow = 1f))),
                    style
                )
                else -> error("configured_panel_unsupported_node:${config.id}")
            }
        }
        return UiTreeDescription(0L, describeNode(root)).withVisibility(0L, visibility)
    }

    fun compile(
        root: LayoutConfigNode,
        bounds: LayoutRect,
        bindings: Map<PickerSlot, PanelSlotSize>,
        metrics: Map<String, Float>,
        visibility: Map<String, UiVisibility> = emptyMap()
    ): PanelRootPlan = compilePage(root, bounds, bindings, metrics, visibility).projected

    internal fun compilePage(
        root: LayoutConfigNode,
        bounds: LayoutRect,
        bindings: Map<PickerSlot, PanelSlotSize>,
        metrics: Map<String, Float>,
        visibility: Map<String, UiVisibility> = emptyMap()
    ): CompiledPage {
        // The origin must be finite and the width finite and strictly positive, while the height
        // may be zero; NaN fails every range check.
        require(
            bounds.x in -Float.MAX_VALUE..Float.MAX_VALUE && bounds.y in -Float.MAX_VALUE..Float.MAX_VALUE &&
                bounds.width in 0f..Float.MAX_VALUE && bounds.width > 0f && bounds.height in 0f..Float.MAX_VALUE
        ) { "configured_panel_invalid_root_budget" }
        val description = describe(root, bindings, metrics, visibility)
        // The budget starts at 0,0, so all plan bounds are root-relative and are offset by
        // bounds.x and bounds.y below.
        val geometry = UiGeometryCompilation.compile(
            description,
            UiBudget(
                0f,
                0f,
                min(bounds.width, description.root.style.maxWidth),
                min(bounds.height, description.root.style.maxHeight)
            )
        )
        val plan = geometry.plan
        val slots = LinkedHashMap<PickerSlot, LayoutRect>()
        val nodes = LinkedHashMap<String, LayoutRect>()
        fun collect(config: LayoutConfigNode) {
            // Every config node must appear in the plan, otherwise an IllegalStateException is
            // thrown.
            val relative: UiNodeBounds = checkNotNull(plan.boundsInRoot(config.id))
            val rect = LayoutRect(
                x = bounds.x + relative.x,
                y = bounds.y + relative.y,
                width = relative.width,
                height = relative.height
            )
            // 0.01 is the rounding tolerance allowed at the root's edges.
            require(RectGeometry.inside(rect, bounds, 0.01f)) { "configured_panel_outside_root:${config.id}" }
            nodes[config.id] = rect
            if (config is LayoutConfigNode.Slot) {
                // A slot without width is only accepted when it is collapsed and hidden.
                require(rect.width > 0f || (rect.height == 0f && !plan.byKey.getValue(config.id).visible)) { "configured_panel_slot_width_unavailable:${config.id}" }
                // Slots are keyed by PickerSlot, so if two slot nodes use the same PickerSlot the
                // later one in traversal order overwrites the earlier rect.
                slots[config.slot] = rect.copy()
            }
            config.children.forEach(::collect)
        }
        collect(root)
        val allSlots = slots.values.toList()
        // Each unordered pair of slot rects is compared once, using the same 0.01 tolerance as the
        // containment check.
        for (index in allSlots.indices) for (other in index + 1 until allSlots.size) {
            require(!RectGeometry.overlaps(allSlots[index], allSlots[other], 0.01f)) { "configured_panel_slot_overlap" }
        }
        // Both maps keep the pre-order traversal order of collect, starting at the root.
        return CompiledPage(PanelRootPlan(root = root, slots = slots, nodes = nodes), geometry)
    }
}
