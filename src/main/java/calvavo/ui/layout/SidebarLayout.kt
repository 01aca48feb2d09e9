/*
 * Pure arithmetic for sidebar sizing, with no shared state. Each width function subtracts a
 * scrollbar gutter and content insets from a view width and floors the result at 1, so callers
 * never get a zero or negative width. The gutter and inset default to LayoutDefinitions values.
 * The contentWidth overloads, constrainChildWidth and stableContentWidth build on one another, and
 * rowsHeight stacks rows with gaps between them.
 */
package calvavo.ui.layout

object SidebarLayout {
    /**
     * Widens the native list by the horizontal room left after the dialog and margin, but never
     * below the list width floored at 1. For example, screen 1000, dialog 600, list 200 and margin
     * 64 give 200+1000-64-600 = 536.
     */
    fun pickerContentBudget(
        screenWidth: Float,
        dialogWidth: Float,
        nativeListWidth: Float,
        safeHorizontalMargin: Float = 64f,
    ): Float = (nativeListWidth + screenWidth - safeHorizontalMargin - dialogWidth)
        .coerceAtLeast(nativeListWidth.coerceAtLeast(1f))

    fun contentWidth(
        viewWidth: Float,
        gutter: Float = LayoutDefinitions.sidebarScrollbarGutter,
        inset: Float = LayoutDefinitions.sidebarScrollContentInset,
    ): Float = (viewWidth - gutter - inset).coerceAtLeast(1f)

    /**
     * Caps the measured width at the available content width; both sides are at least 1, so the
     * result is too.
     */
    fun constrainChildWidth(
        viewWidth: Float,
        measuredContentWidth: Float,
        gutter: Float = LayoutDefinitions.sidebarScrollbarGutter,
        inset: Float = LayoutDefinitions.sidebarScrollContentInset,
    ): Float = minOf(contentWidth(viewWidth, gutter, inset), measuredContentWidth.coerceAtLeast(1f))

    /**
     * A negative inset is treated as 0, so it cannot widen the content past the view.
     */
    fun edgeToEdgeContentWidth(
        viewWidth: Float,
        leadingInset: Float = LayoutDefinitions.nativeControlHorizontalInset,
    ): Float = (viewWidth - leadingInset.coerceAtLeast(0f)).coerceAtLeast(1f)

    fun contentWidth(
        viewWidth: Float,
        scrollRequired: Boolean,
        gutter: Float = LayoutDefinitions.sidebarScrollbarGutter,
        inset: Float = LayoutDefinitions.sidebarScrollContentInset,
    ): Float = if (scrollRequired) {
        contentWidth(viewWidth, gutter, inset)
    } else {
        // Without scrolling, no gutter or inset is reserved, so the full view width is used.
        viewWidth.coerceAtLeast(1f)
    }

    fun stableContentReserve(
        gutter: Float = LayoutDefinitions.sidebarScrollbarGutter,
        inset: Float = LayoutDefinitions.sidebarScrollContentInset,
    ): Float {
        require(gutter.isFinite() && inset.isFinite()) { "sidebar_content_reserve_invalid" }
        // The inset is counted once per side, plus the gutter once; negatives count as 0. Gutter
        // 12 and inset 8 give 28.
        return gutter.coerceAtLeast(0f) + inset.coerceAtLeast(0f) * 2f
    }

    fun stableContentWidth(
        viewWidth: Float,
        gutter: Float = LayoutDefinitions.sidebarScrollbarGutter,
        inset: Float = LayoutDefinitions.sidebarScrollContentInset,
    ): Float = (viewWidth - stableContentReserve(gutter, inset)).coerceAtLeast(1f)

    /**
     * The offset is one inset when scrolling and two otherwise. With inset 8, that gives 8 or 16.
     */
    fun stableContentOffset(
        scrollRequired: Boolean,
        gutter: Float = LayoutDefinitions.sidebarScrollbarGutter,
        inset: Float = LayoutDefinitions.sidebarScrollContentInset,
    ): Float = inset.coerceAtLeast(0f) * if (scrollRequired) 1f else 2f

    /**
     * Gaps fall only between rows, so count 3, row 20 and gap 4 give 60+8 = 68. A count of 0 or
     * less gives 0.
     */
    fun rowsHeight(
        count: Int,
        rowHeight: Float,
        gap: Float,
    ): Float = count.coerceAtLeast(0) * rowHeight + (count - 1).coerceAtLeast(0) * gap
}
