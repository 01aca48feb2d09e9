/*
 * Fits tooltip text to a native flow width. paragraphWidth narrows the usable width for
 * ideographic text by its widest closing punctuation mark. measure then narrows the content box to
 * a native width and centres it horizontally in the viewport. Both reject unusable budgets by
 * throwing with a short code.
 */
package calvavo.ui.layout

import kotlin.math.min

object NativeTooltipFlowLayout {
    fun paragraphWidth(contentWidth: Float, text: String, measure: (String) -> Float): Float {
        require(contentWidth > 0f && contentWidth.isFinite()) {
            "native_flow_content_budget_unavailable"
        }
        // Text with no ideographic code point keeps the whole content width and is never measured.
        if (!text.codePoints().anyMatch(Character::isIdeographic)) return contentWidth
        val kinds = setOf(
            Character.END_PUNCTUATION.toInt(),
            Character.FINAL_QUOTE_PUNCTUATION.toInt(),
            Character.OTHER_PUNCTUATION.toInt()
        )
        // Width of the widest distinct closing/trailing punctuation mark found in the text.
        val marker = text.codePoints()
            .filter { Character.getType(it) in kinds }
            .distinct()
            .toArray()
            .maxOfOrNull { point ->
                measure(String(Character.toChars(point))).also {
                    // Every distinct mark is measured once, and any zero, negative or non-finite
                    // measurement aborts the call.
                    require(it > 0f && it.isFinite()) {
                        "native_flow_punctuation_measure_invalid"
                    }
                }
            }
            ?: 0f
        // For example, a width of 200 with a widest mark of 12 leaves 188. With no matching
        // punctuation the marker is 0 and the full width is kept.
        val flowWidth = contentWidth - marker
        require(flowWidth > 0f) {
            "native_flow_punctuation_budget_unavailable"
        }
        return flowWidth
    }

    fun measure(bounds: ContentBox, nativeWidth: Float): ContentBox {
        require(nativeWidth.isFinite() && nativeWidth > 0f && nativeWidth <= bounds.viewport.width) {
            "native_flow_width_invalid"
        }
        // The width can only shrink. For example, content 280 with native 200 gives 200.
        val width = min(bounds.content.width, nativeWidth)
        require(width > 0f) { "native_flow_content_budget_unavailable" }
        // Only x and width change. Centring in a 300-wide viewport puts a 200-wide box at x 50,
        // whatever the original content x.
        return bounds.copy(
            content = bounds.content.copy(
                x = (bounds.viewport.width - width) / 2f,
                width = width
            )
        )
    }
}
