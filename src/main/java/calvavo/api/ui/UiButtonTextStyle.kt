/*
 * Holds an optional font path plus up to eight highlight fragments for button text, and checks
 * every rule once in the constructor, so a built instance is always valid.
 */
package calvavo.api.ui

class UiButtonTextStyle @JvmOverloads constructor(
    val fontPath: String? = null,
    highlights: List<ItemTextHighlight> = emptyList(),
    val highlightMatch: UiTextHighlightMatch = UiTextHighlightMatch.NATIVE,
) {
    /**
     * The list is copied before being wrapped, so later edits to the caller's list never show
     * through.
     */
    val highlights: List<ItemTextHighlight> = java.util.Collections.unmodifiableList(ArrayList(highlights))
    init {
        // Because && binds tighter than ||, a null path skips every path check.
        require(fontPath == null || fontPath.startsWith("graphics/fonts/") && fontPath.endsWith(".fnt") &&
            ".." !in fontPath && '\\' !in fontPath
        ) { "invalid_button_font_resource" }
        // More than eight fragments, or two with equal text, fail here without a message.
        require(highlights.size <= 8 && highlights.map(ItemTextHighlight::text).distinct().size == highlights.size)
        require(highlightMatch != UiTextHighlightMatch.LAST || highlights.size <= 1) {
            "last_highlight_requires_one_fragment"
        }
        // Rejects a fragment found inside another, e.g. "Go" within "Go on".
        require(highlights.indices.none { first -> highlights.indices.any { second ->
            first != second && highlights[first].text.contains(highlights[second].text) } }) {
            "ambiguous_button_highlights"
        }
    }
}
