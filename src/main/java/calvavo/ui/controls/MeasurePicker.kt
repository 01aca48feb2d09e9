/*
 * Rebuilds the source picker's layout for a new source list, row count and height. It measures a
 * picker plan, describes two external nodes layered together, compiles their geometry and maps
 * each node key to the object that supplies its content. The chrome node always has revision 0,
 * while the body node carries the caller's revision. The compiled geometry and the bindings are
 * returned as a pair.
 */
package calvavo.ui.controls

import calvavo.api.ui.UiAlignment
import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiEdges
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeBindings
import calvavo.api.ui.UiTreeDescription
import calvavo.geometry.LayoutRect
import calvavo.sources.ModSource
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.SourceBrowserLayout
import calvavo.ui.layout.UiGeometryCompilation

internal class MeasurePicker(
    private val tree: ModSourceTree,
    private val layout: SourceBrowserLayout.Plan
) : Function4<List<ModSource>, Int, Long, Float, Pair<UiGeometryCompilation, UiTreeBindings>> {
    override fun invoke(
        nextSources: List<ModSource>,
        nextRows: Int,
        revision: Long,
        nextHeight: Float
    ): Pair<UiGeometryCompilation, UiTreeBindings> {
        // The last argument is the inverse of modOnly, and the bottom padding is the fixed value
        // from LayoutDefinitions.
        val next = SourceBrowserLayout.measurePicker(
            tree.width,
            nextHeight,
            tree.rowHeight,
            tree.gap,
            nextRows,
            LayoutDefinitions.sourceTreeBottomPadding,
            !tree.modOnly
        )
        // The chrome area is full width and runs from y 0 down to the top of the tree. For
        // example, a tree at y 40 gives a strip 40 high.
        val static = LayoutRect(0.0f, 0.0f, tree.width, next.tree.y)
        // This local shadows the tree property, so the lines below use this.tree to reach the
        // ModSourceTree.
        val tree = UiTreeDescription(
            revision,
            UiNodes.layers(
                "source.fragment",
                listOf(
                    UiNodes.external("source.chrome", "source.chrome", 0L, UiContentMode.PREPARED, styleFor(static)),
                    UiNodes.external("source.body", "source.body", revision, UiContentMode.PREPARED, styleFor(next.tree))
                )
            )
        )
        // The budget height is the larger of the requested height and the tree's bottom edge. For
        // example, a request of 300 with a tree at y 40 and height 400 gives 440, so the budget
        // always covers the whole tree.
        val compilation = UiGeometryCompilation.compile(
            tree,
            UiBudget(0.0f, 0.0f, this.tree.width, maxOf(nextHeight, next.tree.y + next.tree.height))
        )
        // These keys must match the node ids above. Chrome content uses the plan given at
        // construction, and body content uses the newly measured plan.
        val bindings = UiTreeBindings(
            mapOf(
                "source.chrome" to StaticContent(layout, this.tree),
                "source.body" to BodyContent(nextSources, nextRows, next, this.tree)
            )
        )
        return Pair(compilation, bindings)
    }

    // Fixes the node to the rect's size and places it at the rect's origin.
    private fun styleFor(rect: LayoutRect): UiNodeStyle {
        return UiNodeStyle(
            preferredWidth = rect.width,
            maxWidth = rect.width,
            preferredHeight = rect.height,
            maxHeight = rect.height,
            margin = UiEdges(rect.x, rect.y),
            alignment = UiAlignment.START
        )
    }
}
