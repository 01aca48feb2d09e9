/*
 * Splits a rectangle of the given size into a viewport covering all of it and a content rect inset
 * by the given insets, both starting at the origin.
 */
package calvavo.ui.layout

import calvavo.geometry.LayoutRect

data class ContentBox(
    val viewport: LayoutRect,
    val content: LayoutRect,
) {
    companion object {
        fun measure(
            width: Float,
            height: Float,
            insets: LayoutInsets = LayoutInsets(),
        ): ContentBox {
            // All sizes and insets must be finite and non-negative.
            require(
                listOf(width, height, insets.left, insets.top, insets.right, insets.bottom).all {
                    it.isFinite() && it >= 0f
                }
            )
            // Insets may use up the whole size, which leaves a zero-sized content rect. For
            // example, width 100 with left 10 and a horizontal total of 30 gives content x 10 and
            // width 70.
            require(width >= insets.horizontal && height >= insets.vertical) { "content_budget_unavailable" }
            return ContentBox(
                viewport = LayoutRect(0f, 0f, width, height),
                content =
                    LayoutRect(
                        insets.left,
                        insets.top,
                        width - insets.horizontal,
                        height - insets.vertical,
                    ),
            )
        }
    }
}
