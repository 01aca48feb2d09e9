/*
 * Lays out a padded box whose content height comes from native measurement. Construction measures
 * a tree with spacer content to fix contentWidth. prepare measures a tree with external content,
 * and the returned Measurement is finished with an allocated height no smaller than its natural
 * one; finishing re-arranges the tree and checks that the content width still matches the spacer
 * measurement.
 */
package calvavo.ui.layout

import kotlin.math.max
import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiEdges
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription
import calvavo.geometry.LayoutRect

/** Padded flow box whose height follows its content's native height. */
class NativeFlowBoxLayout(
    private val width: Float,
    private val gap: Float,
) {
    init {
        // The width must exceed the gap padded on both horizontal edges.
        require(width.isFinite() && gap.isFinite() && gap >= 0.0f && width > gap * 2.0f)
    }

    /** Measures the box for content of the given native height. */
    fun prepare(
        naturalHeight: Float,
        minimumHeight: Float,
    ): Measurement {
        require(naturalHeight.isFinite() && naturalHeight >= 0.0f)
        // The minimum is at least 1 because the content node itself is fixed at height 1.
        require(minimumHeight.isFinite() && minimumHeight >= 1.0f)
        val tree = geometry(naturalHeight, minimumHeight)
        return Measurement(tree)
    }

    /** Holds a measured tree until a height is allocated to it. */
    inner class Measurement internal constructor(
        private val tree: UiGeometryDemand,
    ) {
        val naturalHeight: Float = tree.rect.height

        fun finish(allocatedHeight: Float = naturalHeight): Plan {
            // With a natural height of 40, 40 or 50 is accepted, while 30 throws with this
            // message.
            require(allocatedHeight.isFinite() && allocatedHeight >= naturalHeight) {
                "native_flow_box_height_unavailable"
            }
            tree.allocateHeight(allocatedHeight)
            tree.arrange(0.0f, 0.0f, width)
            val content = tree.bounds("content")
            check(content.width == contentWidth) { "native_flow_box_width_changed_after_native_measurement" }
            return Plan(tree.bounds("flow-box"), content)
        }
    }

    /** Container bounds and inset content bounds. */
    data class Plan(
        val background: LayoutRect,
        val content: LayoutRect,
    )

    private fun geometry(
        naturalHeight: Float?,
        minimumHeight: Float,
    ): UiGeometryDemand {
        val primitive = UiNodeStyle(minHeight = 1.0f, maxHeight = 1.0f)
        val content = if (naturalHeight == null) {
            UiNodes.spacer("content", primitive)
        } else {
            UiNodes.external("content", "content", 0L, UiContentMode.PREPARED, primitive)
        }
        val flow = UiNodes.column(
            "flow",
            listOf(
                content,
                UiNodes.spacer("flow-extent", UiNodeStyle(grow = 1.0f)),
            ),
            UiNodeStyle(
                preferredHeight = max(naturalHeight ?: 1.0f, minimumHeight),
            ),
        )
        val geometry = UiGeometryCompilation.demand(
            UiTreeDescription(
                0L,
                UiNodes.padding(
                    "flow-box",
                    flow,
                    UiEdges.all(gap),
                ),
            ),
        )
        geometry.measure(width)
        geometry.arrange(0.0f, 0.0f, width)
        return geometry
    }

    /**
     * Declared after init, so this spacer tree is only built for validated sizes; its content
     * width is what later native measurements are checked against.
     */
    private val preparation: UiGeometryDemand = geometry(null, 1.0f)

    val contentWidth: Float = preparation.bounds("content").width
}
