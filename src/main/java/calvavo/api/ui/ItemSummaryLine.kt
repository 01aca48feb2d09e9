/*
 * Checks a single summary line and its highlight phrases at construction, then compares lines by
 * value with highlights matched in order.
 */
package calvavo.api.ui

import java.util.ArrayList
import java.util.Collections

@RefitUiExperimental
public class ItemSummaryLine @JvmOverloads constructor(
    public val text: String,
    public val tone: ItemTextTone = ItemTextTone.NORMAL,
    highlights: List<ItemTextHighlight> = emptyList(),
) {
    public val highlights: List<ItemTextHighlight> = Collections.unmodifiableList(ArrayList(highlights))
    init {
        require(text.isNotBlank() && text.none { it == '\n' || it == '\r' }) {
            "summary_requires_single_logical_line"
        }
        // Allows at most eight highlights, and no two may share the same phrase.
        require(highlights.size <= 8 && highlights.map(ItemTextHighlight::text).distinct().size == highlights.size)
        // Matching is case-sensitive, so the highlight "red" on the text "Red cap" throws.
        require(highlights.all { text.contains(it.text) }) { "summary_highlight_not_found" }
        // Every ordered pair is checked so that no phrase contains another. For example, "cap"
        // together with "red cap" throws.
        require(highlights.indices.all { a -> highlights.indices.all { b -> a == b || !highlights[a].text.contains(highlights[b].text) } }) {
            "ambiguous_summary_highlights"
        }
    }

    /**
     * Highlights are paired by index, so the same set of highlights in a different order compares
     * unequal.
     */
    internal fun same(other: ItemSummaryLine) = text == other.text && tone == other.tone &&
        highlights.size == other.highlights.size && highlights.zip(other.highlights).all { (a, b) -> a.same(b) }
}
