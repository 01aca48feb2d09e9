/*
 * Computes which item indices of a fixed-height row grid lie within a scrolled viewport, as a
 * half-open range.
 */
package calvavo.internal.cataloglib.core;

public final class VisibleWindow {
    private VisibleWindow() {}

    public static final class Range {
        public final int first;
        public final int endExclusive;

        private Range(int first, int endExclusive) {
            this.first = first;
            this.endExclusive = endExclusive;
        }
    }

    public static Range range(
        int totalItems,
        int columns,
        float rowHeight,
        float rowGap,
        float scrollOffset,
        float viewportHeight) {
        // An empty list returns 0 to 0 before any row arithmetic.
        if (totalItems == 0) {
            return new Range(0, 0);
        }

        // Ceiling division counts a partly filled last row: 10 items in 3 columns give 4 rows.
        int totalRows = (totalItems + columns - 1) / columns;
        float pitch = rowHeight + rowGap;
        // The last row has no gap after it.
        float contentHeight = totalRows * pitch - rowGap;
        float maxOffset = Math.max(0, contentHeight - viewportHeight);
        // Overscroll is clamped so the range never passes either end of the content.
        float clampedOffset = Math.max(0, Math.min(scrollOffset, maxOffset));
        // One extra row is kept above and below the viewport.
        int firstRow = Math.max(0, (int) Math.floor(clampedOffset / pitch) - 1);
        int endRow = Math.min(
            totalRows,
            (int) Math.ceil((clampedOffset + viewportHeight) / pitch) + 1);
        int first = firstRow * columns;
        // The last row may be partial, so the end is capped at totalItems.
        int endExclusive = Math.min(totalItems, endRow * columns);
        return new Range(first, endExclusive);
    }
}
