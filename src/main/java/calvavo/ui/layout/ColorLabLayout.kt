/*
 * Lays out a fixed 224x94 panel of three rows of equal 18-high cells, pushed to the trailing edge
 * of a host row. It measures the tree with the host width raised to at least 240 and the height
 * fixed at 110. Plan then looks up the panel or a cell by key and reports each cell relative to
 * the panel.
 */
package calvavo.ui.layout

import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiEdges
import calvavo.api.ui.UiNodeBounds
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription

object ColorLabLayout {
    fun measure(
        hostWidth: Float,
        controlCount: Int,
        semanticCount: Int,
    ): Plan {
        require(hostWidth.isFinite() && hostWidth >= 0f)
        // Both counts are limited to 1..64, so every row has at least one cell.
        require(controlCount in 1..64 && semanticCount in 1..64)
        fun row(
            key: String,
            count: Int,
        ) = UiNodes.row(
            key,
            List(count) {
                // Each cell key is row key, dot, index, such as "controls.0", which is the form
                // Plan.cell looks up.
                UiNodes.external(
                    "$key.$it",
                    "$key.$it",
                    0L,
                    UiContentMode.PREPARED,
                    UiNodeStyle(minHeight = 18f, preferredHeight = 18f, maxHeight = 18f, grow = 1f),
                )
            },
            UiNodeStyle(minHeight = 18f, preferredHeight = 18f, maxHeight = 18f, gap = 3f),
        )
        // The fixed height fits exactly: three 18-high rows plus two gaps of 10 make 74, and top
        // padding 8 plus bottom padding 12 bring it to 94.
        val matrix =
            UiNodes.column(
                PANEL,
                listOf(row("controls", controlCount), row("semantic", semanticCount), row("native", 3)),
                UiNodeStyle(
                    minWidth = 224f,
                    preferredWidth = 224f,
                    maxWidth = 224f,
                    minHeight = 94f,
                    preferredHeight = 94f,
                    maxHeight = 94f,
                    gap = 10f,
                    padding = UiEdges(8f, 8f, 8f, 12f),
                ),
            )
        // The leading spacer pushes the panel to the trailing edge of the host.
        val root =
            UiNodes.row(
                "color-lab-host",
                listOf(
                    UiNodes.spacer("color-lab-leading", UiNodeStyle(grow = 1f)),
                    matrix,
                ),
                UiNodeStyle(padding = UiEdges.all(8f)),
            )
        // The minimum of 240 is the panel's 224 plus 8 of host padding on each side, and 110 is 94
        // plus 8 above and below.
        return Plan(
            UiGeometryCompilation.measureBounds(
                UiTreeDescription(0L, root),
                hostWidth.coerceAtLeast(240f),
                110f,
            )
        )
    }

    class Plan(
        val tree: UiTreePlan,
    ) {
        /**
         * The panel is looked up again on every access and throws if its key is missing.
         */
        val panel: UiNodeBounds
            get() = checkNotNull(tree.boundsInRoot(PANEL))

        fun cell(
            row: String,
            index: Int,
        ): UiNodeBounds {
            // An index outside the row's count has no node, so checkNotNull throws.
            val bounds = checkNotNull(tree.boundsInRoot("$row.$index"))
            val panel = panel
            return UiNodeBounds(
                bounds.x - panel.x,
                bounds.y - panel.y,
                bounds.width,
                bounds.height,
            )
        }
    }

    private const val PANEL = "color-lab"
}
