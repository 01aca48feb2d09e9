/*
 * Computes rectangles for a search field and its completion list. Each layout is described as a
 * node tree, compiled with UiGeometryCompilation, measured and arranged at the origin, and then
 * read back by node key. The Plan and TextRun types let callers map between screen x, text-local x
 * and string offsets without measuring the text again.
 */
package calvavo.ui.layout

import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiEdges
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription
import calvavo.geometry.LayoutRect

object SearchControlLayout {
    /**
     * All rectangles are local to the control, because the tree is arranged at the origin;
     * textStartX is the local x at which text drawing begins.
     */
    data class Plan(
        val frame: LayoutRect,
        val input: LayoutRect,
        val clear: LayoutRect,
        val textStartX: Float,
        val textViewport: Float,
        val verticalInset: Float,
    ) {
        /**
         * Turns a screen x into an x inside the text; selectionX does the reverse, given the
         * measured width of the text before the caret.
         */
        fun caretOffset(screenX: Float, controlLeft: Float): Float =
            screenX - controlLeft - textStartX

        fun selectionX(controlLeft: Float, measuredPrefixWidth: Float): Float =
            controlLeft + textStartX + measuredPrefixWidth
    }

    fun measure(
        width: Float,
        height: Float,
        horizontalInset: Float,
        preferredVerticalInset: Float,
        textHeight: Float,
        nativeTextInset: Float,
        textReserve: Float,
        showClear: Boolean = true,
    ): Plan {
        // The inset is capped at half the room left around the text, so the text stays centered;
        // height 30, text 20 and preferred 8 give min(8, 5) = 5.
        val verticalInset = minOf(
            preferredVerticalInset.coerceAtLeast(0f),
            (height - textHeight).coerceAtLeast(0f) / 2f,
        )
        require(listOf(width, height, horizontalInset, verticalInset).all { it.isFinite() && it >= 0f })
        require(width >= horizontalInset * 2f && height >= verticalInset * 2f) {
            "content_budget_unavailable"
        }
        val contentWidth = width - horizontalInset * 2f
        val contentHeight = height - verticalInset * 2f
        // The clear slot is a square of the content height, or has zero width when hidden.
        val clearSize = if (showClear) contentHeight else 0f
        val tree = UiTreeDescription(
            0L,
            root = UiNodes.padding(
                key = "search.frame",
                child = UiNodes.row(
                    key = "search.chrome",
                    children = listOf(
                        UiNodes.spacer(
                            key = "search.input",
                            style = UiNodeStyle(
                                minWidth = minOf(1f, contentWidth),
                                preferredHeight = contentHeight,
                                maxHeight = contentHeight,
                                grow = 1f,
                            ),
                        ),
                        UiNodes.spacer(
                            key = "search.clear",
                            style = UiNodeStyle(
                                preferredWidth = clearSize,
                                maxWidth = clearSize,
                                preferredHeight = contentHeight,
                                maxHeight = contentHeight,
                            ),
                        ),
                    ),
                ),
                edges = UiEdges(horizontalInset, verticalInset, horizontalInset, verticalInset),
            ),
        )
        // The tree is arranged at x and y zero, so every bounds value read below is local to the
        // control.
        val plan = UiGeometryCompilation.demand(tree).apply {
            measure(width)
            arrange(0f, 0f, width)
        }
        val rawInput = plan.bounds("search.input")
        val input = rawInput.copy(width = rawInput.width.coerceAtLeast(1f))
        val rawClear = plan.bounds("search.clear")
        // A squeezed input is widened to 1, so the clear button is moved to follow it.
        val clear = if (rawInput.width < 1f) rawClear.copy(x = input.x + input.width) else rawClear
        // The viewport drops the native inset on both sides and the reserve, and is never below 1;
        // input width 100, inset 5 and reserve 10 give 80.
        return Plan(
            frame = plan.bounds("search.frame"),
            input = input,
            clear = clear,
            textStartX = input.x + nativeTextInset,
            textViewport = (input.width - nativeTextInset * 2f - textReserve).coerceAtLeast(1f),
            verticalInset = verticalInset,
        )
    }

    /**
     * Keeps one rectangle per row and returns text hosts shifted down by the native top inset, at
     * the same height.
     */
    class CompletionPlan(
        val frame: LayoutRect,
        private val tracks: List<LayoutRect>,
        private val nativeTopInset: Float,
    ) {
        fun textHost(index: Int): LayoutRect = tracks[index].copy(
            y = tracks[index].y + nativeTopInset,
        )
    }

    fun completion(
        width: Float,
        rowHeight: Float,
        count: Int,
        inset: Float,
        nativeTopInset: Float,
    ): CompletionPlan {
        // Allows one to six rows, each with a positive finite height and padded left and right by
        // inset.
        require(count in 1..6 && rowHeight.isFinite() && rowHeight > 0f)
        require(nativeTopInset.isFinite() && nativeTopInset >= 0f)
        val tree = UiTreeDescription(
            0L,
            root = UiNodes.column(
                key = "completion",
                children = (0 until count).map { index ->
                    UiNodes.padding(
                        key = "completion.$index.insets",
                        child = UiNodes.external(
                            key = "completion.$index",
                            bindingId = "completion.$index",
                            contentRevision = 0,
                            mode = UiContentMode.PREPARED,
                            style = UiNodeStyle(preferredHeight = rowHeight, maxHeight = rowHeight),
                        ),
                        edges = UiEdges(left = inset, right = inset),
                    )
                },
            ),
        )
        val plan = UiGeometryCompilation.demand(tree).apply {
            measure(width)
            arrange(0f, 0f, width)
        }
        return CompletionPlan(
            frame = plan.bounds("completion"),
            tracks = (0 until count).map { plan.bounds("completion.$it") },
            nativeTopInset = nativeTopInset,
        )
    }

    /**
     * offsets holds the code point boundaries from 0 to text.length, and advances holds the width
     * of the prefix ending at each boundary, index for index.
     */
    class TextRun(
        val text: String,
        private val offsets: IntArray,
        private val advances: FloatArray,
    ) {
        fun x(offset: Int): Float {
            val found = offsets.binarySearch(offset.coerceIn(0, text.length))
            // An offset inside a code point is not found, so -found - 2 picks the boundary before
            // it; offsets [0, 2, 3] and offset 1 give found -2 and index 0.
            return advances[if (found >= 0) found else (-found - 2).coerceAtLeast(0)]
        }

        /**
         * Snaps to the nearer boundary by comparing x with the midpoint of neighbouring advances;
         * offsets [0, 1, 2] and advances [0, 10, 20] map x 4 to 0, x 12 to 1 and x 16 to
         * text.length.
         */
        fun hit(x: Float): Int {
            for (index in 1 until offsets.size) {
                if (x < (advances[index - 1] + advances[index]) / 2f) return offsets[index - 1]
            }
            return text.length
        }
    }

    /**
     * Steps by code points so surrogate pairs stay whole, and calls measure once per prefix; empty
     * text yields a single boundary at 0 with width 0.
     */
    fun textRun(text: String, measure: (String) -> Float): TextRun {
        val offsets = mutableListOf(0)
        val advances = mutableListOf(0f)
        var position = 0
        while (position < text.length) {
            position = text.offsetByCodePoints(position, 1)
            offsets += position
            advances += measure(text.substring(0, position))
        }
        return TextRun(text, offsets.toIntArray(), advances.toFloatArray())
    }

    /**
     * Returns scaled horizontal and vertical text insets, clamped to [3, 8] and [1, 4]; scale 2
     * gives 8 and 4.
     */
    fun textInsets(metrics: ResponsiveMetrics): Pair<Float, Float> =
        (5f * metrics.scale).coerceIn(3f, 8f) to (2f * metrics.scale).coerceIn(1f, 4f)
}
