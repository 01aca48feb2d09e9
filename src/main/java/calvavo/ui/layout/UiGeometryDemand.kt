/*
 * Wraps a prepared geometry tree as a layout node whose only child is the prepared root, so the
 * tree takes part in the host's measure, allocate and arrange passes. Each pass is forwarded to
 * that root. The cached plan is dropped on invalidation, measurement and height allocation, and
 * only arrangeContent rebuilds it. Both bounds and renderInputs therefore work only after
 * arrangement, and each checks for it.
 */
package calvavo.ui.layout

import calvavo.api.ui.UiNode
import calvavo.api.ui.UiNodeBounds
import calvavo.geometry.LayoutRect

class UiGeometryDemand(
    id: String,
    private val compiled: UiTreeCompiler.Prepared
) : LayoutNode(id, 0f) {
    /**
     * Snapshot of the arranged tree; it is null whenever a later pass may have changed the
     * geometry.
     */
    private var finalPlan: UiTreePlan? = null

    init {
        // Hands the prepared root to own once at construction; childrenCopy reports the same root.
        own(compiled.root)
    }

    override val hasLayoutContent: Boolean
        get() = true

    override fun onInvalidated() {
        finalPlan = null
    }

    override fun intrinsicContent(availableWidth: Float): MeasuredSize = compiled.root.intrinsicSize(availableWidth)

    override fun measureContent(width: Float) {
        finalPlan = null
        measureChild(compiled.root, width, heightLimit)
        // The demand takes exactly the size its root measured.
        rect.width = compiled.root.rect.width
        rect.height = compiled.root.rect.height
    }

    override fun allocateContentHeight(height: Float) {
        super.allocateContentHeight(height)
        compiled.root.allocateHeight(height)
        finalPlan = null
    }

    override fun arrangeContent(x: Float, y: Float, width: Float) {
        super.arrangeContent(x, y, width)
        compiled.root.arrange(x, y, width)
        // Taken after the root is arranged, so the snapshot holds final positions.
        finalPlan = compiled.snapshot(null)
    }

    override fun childrenCopy(): List<LayoutNode> = listOf(compiled.root)

    internal fun renderInputs(): List<List<Any?>> {
        check(phase == LayoutPhase.Arranged) { "ui_geometry_render_inputs_require_arrangement" }
        // One row per placed node, in the order of byKey's values: key, class name, style,
        // visibility, placed visibility, child keys, bounds and content size, plus binding id,
        // mode and content revision for External nodes.
        return checkNotNull(finalPlan).byKey.values.map { placed ->
            val node = placed.node
            listOf<Any?>(
                node.key,
                node::class.java.name,
                node.style,
                node.visibility,
                placed.visible,
                node.children.map { it.key },
                placed.bounds.x,
                placed.bounds.y,
                placed.bounds.width,
                placed.bounds.height,
                placed.contentWidth,
                placed.contentHeight
            ) + if (node is UiNode.External) {
                listOf(
                    node.bindingId,
                    node.mode,
                    node.contentRevision
                )
            } else emptyList()
        }
    }

    fun bounds(key: String, x: Float = 0f, y: Float = 0f): LayoutRect {
        check(phase == LayoutPhase.Arranged) { "ui_geometry_demand_requires_arrangement" }
        // An arranged plan without this key fails here instead of returning empty bounds.
        val b: UiNodeBounds = checkNotNull(checkNotNull(finalPlan).boundsInRoot(key))
        // Offsets the root-relative bounds by x and y; for example, bounds at (10, 5) with x = 100
        // and y = 0 give a rect starting at (110, 5).
        return LayoutRect(x + b.x, y + b.y, b.width, b.height)
    }

}
