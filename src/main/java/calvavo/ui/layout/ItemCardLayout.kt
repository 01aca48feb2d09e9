/*
 * Turns an ItemCard into a Plan of card size, image box, wrapped text lines and marker boxes. Each
 * measure call builds a UiNode tree: a text-only title/metadata row with detail rows, or a row
 * holding a square picture layer beside a text column. naturalGeometry measures and arranges that
 * tree at the given width, and each result rectangle is read back by the string key its node was
 * built with, so keys must match on both sides. Text is broken by wrap using injected width and
 * height lambdas, and fragmentHighlights spreads a line's highlight matches over its wrapped
 * parts.
 */
package calvavo.ui.layout

import calvavo.api.ui.ItemCard
import calvavo.api.ui.ItemMarkerPosition
import calvavo.api.ui.ItemTextHighlight
import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiEdges
import calvavo.api.ui.UiNode
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription
import calvavo.geometry.LayoutRect
import calvavo.ui.style.Typography

/** Computes item-card dimensions, text wrapping and marker placement. */
object ItemCardLayout {

    /**
     * summaryIndex is -1 for title lines and otherwise indexes ItemCard.lines; bounds stays an
     * empty LayoutRect until geometry is arranged.
     */
    data class TextLine(
        val text: String,
        val font: String,
        val bounds: LayoutRect,
        val summaryIndex: Int = -1,
        val highlights: List<ItemTextHighlight> = emptyList()
    )
    /**
     * index is the marker's position in ItemCard.markers, so callers can map the box back to its
     * marker.
     */
    data class Marker(val index: Int, val font: String, val bounds: LayoutRect)
    /**
     * For text-only cards image is an empty LayoutRect, markers is empty and compact is false,
     * whatever was requested.
     */
    data class Plan(
        val width: Float,
        val height: Float,
        val image: LayoutRect,
        val text: List<TextLine>,
        val markers: List<Marker>,
        val compact: Boolean
    ) {
        /**
         * Only ever grows the plan: a 40-high plan given 30 stays 40, given 55 becomes 55.
         */
        fun withHeight(height: Float) = copy(height = maxOf(this.height, height))
    }

    /**
     * Each text-only card is measured at the full width, and the heights go to MeasuredItemGrid
     * with 1 and the gap; the result is never below one rowHeight, even for an empty list.
     */
    fun textRowsHeight(
        width: Float,
        cards: List<ItemCard>,
        rowHeight: Float,
        gap: Float,
        fonts: Typography.Metrics = Typography.Metrics()
    ): Float {
        require(cards.all(ItemCard::textOnly)) { "item_fit_requires_text_rows" }
        val measured = cards.map { measure(width, it, rowHeight, fonts = fonts).height }
        return maxOf(rowHeight, MeasuredItemGrid(width, measured, 1, gap).height)
    }

    /**
     * Returns one highlight list per wrapped part, in the same order as parts. Each part's span is
     * found by searching forward from the end of the previous part, so repeated words map to
     * successive occurrences: "red red" split into two "red" parts gives spans 0..3 and 4..7. A
     * part not found starts at searchFrom.
     */
    fun fragmentHighlights(text: String, parts: List<String>, highlights: List<ItemTextHighlight>)
        : List<List<ItemTextHighlight>> {
        var searchFrom = 0
        val spans = parts.map { part ->
            val start = text.indexOf(part, searchFrom).coerceAtLeast(searchFrom)
            val end = start + part.length
            searchFrom = end
            // Every occurrence of a highlight in the full text is clipped to the part's span, and
            // non-blank clipped pieces keep the colour: highlight "lo wo" over parts "hello" and
            // "world" yields "lo" for the first and "wo" for the second.
            highlights.flatMap { highlight ->
                val matches = mutableListOf<ItemTextHighlight>()
                var match = text.indexOf(highlight.text)
                while (match >= 0) {
                    val first = maxOf(start, match)
                    val last = minOf(end, match + highlight.text.length)
                    if (first < last) {
                        val segment = text.substring(first, last)
                        if (segment.isNotBlank()) matches += ItemTextHighlight(segment, highlight.color)
                    }
                    match = text.indexOf(highlight.text, match + highlight.text.length)
                }
                matches
            }.distinctBy(ItemTextHighlight::text)
        }
        return spans
    }

    /**
     * Default fonts: every text of a text-only card uses the tree font; compact cards pick
     * filterFont for the row height; otherwise text equal to the title gets the heading font and
     * the rest body. Height is measured from "Ag".
     */
    fun measure(
        width: Float,
        value: ItemCard,
        minimumHeight: Float,
        compact: Boolean = false,
        fonts: Typography.Metrics = Typography.Metrics()
    ): Plan = measure(
        width,
        value,
        minimumHeight,
        compact,
        { text ->
            if (value.textOnly) Typography.font("tree")
            else if (compact) Typography.filterFont(text, LayoutDefinitions.sourceTreeRowHeight)
            else Typography.font(if (text == value.title) "heading" else "body")
        },
        { path, text -> fonts.get(path).width(text) },
        { path -> fonts.get(path).height("Ag") },
        { text ->
            if (value.textOnly) Typography.font("tree")
            else if (compact) Typography.filterFont(text, LayoutDefinitions.sourceTreeRowHeight) else Typography.font("body")
        }
    )

    /**
     * Every font, width and height comes through the lambdas, so this overload does no font lookup
     * itself. Width and minimumHeight must be finite and positive, otherwise require throws.
     */
    fun measure(
        width: Float,
        value: ItemCard,
        minimumHeight: Float,
        compact: Boolean,
        font: (String) -> String,
        textWidth: (String, String) -> Float,
        fontHeight: (String) -> Float,
        summaryFont: (String) -> String = font
    ): Plan {
        require(width.isFinite() && width > 0f && minimumHeight.isFinite() && minimumHeight > 0f)
        val pad = LayoutDefinitions.productionFixedButtonGapMax
        val textPad = LayoutDefinitions.buttonLabelReservedWidth
        val rowHeight = LayoutDefinitions.sourceTreeRowHeight
        // Text-only path: the title shares its first row with the first ItemCard line as
        // right-hand metadata, and each further line becomes a full-width detail row.
        if (value.textOnly) {
            val padding = textPad / 2f
            val contentWidth = width - padding * 2f
            require(contentWidth > textPad) { "text_row_width_budget_unavailable" }
            val titleFont = font(value.title)
            val metadata = value.lines.firstOrNull()
            val metadataFont = metadata?.let { summaryFont(it.text) }
            // The metadata column is capped at half the content width. With width 300 and textPad
            // 20, contentWidth is 280; metadata measuring 200 gives min(220, 140) = 140, so
            // titleWidth = 280 - 140 - 20 = 120 and the title wraps at 100.
            val metadataWidth =
                if (metadata == null) 0f
                else minOf(textWidth(metadataFont!!, metadata.text) + textPad, contentWidth / 2f)
            val titleWidth = contentWidth - metadataWidth - if (metadata == null) 0f else textPad
            // coerceAtLeast(1f) keeps wrap's positive-width requirement when a wide metadata
            // column leaves the title no room.
            val titleParts = wrap(value.title, (titleWidth - textPad).coerceAtLeast(1f)) {
                textWidth(titleFont, it)
            }
            val metadataParts =
                if (metadata == null) emptyList()
                else wrap(metadata.text, (metadataWidth - textPad).coerceAtLeast(1f)) {
                    textWidth(metadataFont!!, it)
                }
            val titleHeight = lineHeight(rowHeight, fontHeight, titleFont)
            val metadataHeight = metadataFont?.let { lineHeight(rowHeight, fontHeight, it) } ?: 0f
            // Collects (key, line) pairs in build order; the keys are used afterwards to look up
            // each line's arranged bounds.
            val lines = mutableListOf<Pair<String, TextLine>>()
            // Title fragments pass -1 so they carry no highlights; metadata passes 0 so its
            // highlights come from lines[0].
            val titleNodes = fragments(value, lines, "title", titleParts, titleFont, titleHeight, -1)
            val metadataNodes = fragments(value, lines, "right", metadataParts, metadataFont ?: titleFont, metadataHeight, 0)
            val titleColumn = UiNodes.column(
                "title-lines",
                titleNodes,
                UiNodeStyle(grow = 1f)
            )
            val metadataColumn = metadata?.let {
                UiNodes.column(
                    "right-lines",
                    metadataNodes,
                    UiNodeStyle(preferredWidth = metadataWidth, minWidth = metadataWidth, maxWidth = metadataWidth)
                )
            }
            val titleRow = UiNodes.row(
                "identity",
                listOfNotNull(titleColumn, metadataColumn),
                UiNodeStyle(gap = if (metadata == null) 0f else textPad)
            )
            // mapIndexed restarts at 0 after drop(1), so key prefix "summary0" holds lines[1], and
            // the summary index passed is index + 1.
            val detailRows = value.lines.drop(1).mapIndexed { index, line ->
                val detailFont = summaryFont(line.text)
                fragments(
                    value,
                    lines,
                    "summary$index",
                    wrap(line.text, contentWidth - textPad) { textWidth(detailFont, it) },
                    detailFont,
                    lineHeight(rowHeight, fontHeight, detailFont),
                    index + 1
                )
            }.flatten()
            val root = UiNodes.column(
                "text-card",
                listOf(titleRow) + detailRows,
                UiNodeStyle(minHeight = minimumHeight, padding = UiEdges.all(padding))
            )
            // Height is read from the arranged root, whose minHeight keeps it at least
            // minimumHeight.
            val demand = naturalGeometry(root, width)
            return Plan(
                width,
                demand.bounds("text-card").height,
                LayoutRect(),
                lines.map { (key, line) -> line.copy(bounds = demand.bounds(key)) },
                emptyList(),
                false
            )
        }
        // Each entry is (font, box size, text height). Image markers are squares of the text
        // height; text markers are at least that high and as wide as their text plus textPad.
        val markerSizes = value.markers.map {
            val markerFont = font(it.text)
            val markerTextHeight = lineHeight(rowHeight, fontHeight, markerFont)
            val size = if (it.image.isNotBlank()) markerTextHeight
            else maxOf(markerTextHeight, textWidth(markerFont, it.text) + textPad)
            Triple(markerFont, size, markerTextHeight)
        }
        // Only the two top positions count as upper; every other position sits on the bottom edge.
        val topMarkers = value.markers.indices.filter { isUpper(value.markers[it].position) }
        val bottomMarkers = value.markers.indices.filter { !isUpper(value.markers[it].position) }
        // Tallest top marker plus tallest bottom marker, plus pad when both edges are used,
        // because both must stack inside the square image.
        val markerWidth = if (markerSizes.isEmpty()) 0f else {
            topMarkers.maxOfOrNull { markerSizes[it].third }.orZero() +
                bottomMarkers.maxOfOrNull { markerSizes[it].third }.orZero() +
                if (topMarkers.isNotEmpty() && bottomMarkers.isNotEmpty()) pad else 0f
        }
        // The image side is the largest of the base size, each edge's marker row width and the
        // stacked marker height. Two top markers of 30 and 40 with pad 8 need 78.
        val image = if (value.textOnly) 0f
        else maxOf(
            if (compact) minOf(minimumHeight, rowHeight) else LayoutDefinitions.targetTestCatalogItemHeight,
            edgeWidth(pad, markerSizes, topMarkers),
            edgeWidth(pad, markerSizes, bottomMarkers),
            markerWidth
        )
        val contentGap = if (value.textOnly) 0f else pad
        // The image, the gap, textPad and at least one rowHeight of text must fit in the width.
        require(image + contentGap + textPad + rowHeight <= width) { "item_marker_width_budget_unavailable" }
        val contentWidth = width - image - contentGap
        val fragments = mutableListOf<Fragment>()
        val titleFont = font(value.title)
        // Compact cards never wrap: the title and each line stay as one fragment each.
        if (compact) fragments += Fragment(value.title, titleFont)
        else wrap(value.title, contentWidth - textPad) { textWidth(titleFont, it) }
            .forEach { fragments += Fragment(it, titleFont) }
        value.lines.forEachIndexed { summaryIndex, line ->
            val lineFont = summaryFont(line.text)
            val parts =
                if (compact) listOf(line.text)
                else wrap(line.text, contentWidth - textPad) { textWidth(lineFont, it) }
            // The highlight lists line up by index with parts, so parts[index] and its highlights
            // stay paired.
            fragmentHighlights(line.text, parts, line.highlights).forEachIndexed { index, highlights ->
                fragments += Fragment(parts[index], lineFont, summaryIndex, highlights)
            }
        }
        // Each marker gets a column pinned to the image height; for bottom positions a growing
        // spacer above pushes the row down, and for right positions a growing leading spacer
        // pushes the box right.
        val markerNodes = value.markers.mapIndexed { index, marker ->
            val (_, size, height) = markerSizes[index]
            val right = marker.position == ItemMarkerPosition.IMAGE_TOP_RIGHT ||
                marker.position == ItemMarkerPosition.IMAGE_BOTTOM_RIGHT
            val row = UiNodes.row(
                "marker-row$index",
                listOfNotNull(
                    if (right) UiNodes.spacer("marker-leading$index", UiNodeStyle(grow = 1f)) else null,
                    measuredLeaf("marker$index", height, UiNodeStyle(preferredWidth = size, minWidth = size, maxWidth = size))
                )
            )
            UiNodes.column(
                "marker-edge$index",
                listOfNotNull(
                    if (isUpper(marker.position)) null
                    else UiNodes.spacer("marker-above$index", UiNodeStyle(grow = 1f)),
                    row
                ),
                UiNodeStyle(minHeight = image, preferredHeight = image, maxHeight = image)
            )
        }
        // Layers stack the image leaf and every marker column in the same square box so markers
        // overlay the image.
        val picture = UiNodes.layers(
            "picture",
            listOf(measuredLeaf("image", image)) + markerNodes,
            UiNodeStyle(
                preferredWidth = image,
                minWidth = image,
                maxWidth = image,
                preferredHeight = image,
                maxHeight = image
            )
        )
        // One leaf per fragment, each pinned to its font's line height; keys "line.$index" are
        // read back below.
        val text = UiNodes.column(
            "item.text",
            fragments.indices.map { index ->
                measuredLeaf("line.$index", lineHeight(rowHeight, fontHeight, fragments[index].font))
            },
            UiNodeStyle(grow = 1f)
        )
        val demand = naturalGeometry(
            UiNodes.row(
                "item-card",
                listOf(picture, text),
                UiNodeStyle(minHeight = minimumHeight, gap = contentGap)
            ),
            width
        )
        // Marker fonts come from markerSizes, so the font used for sizing is the one reported in
        // the plan.
        return Plan(
            width,
            demand.bounds("item-card").height,
            demand.bounds("image"),
            fragments.indices.map { index ->
                TextLine(
                    fragments[index].text,
                    fragments[index].font,
                    demand.bounds("line.$index"),
                    fragments[index].summary,
                    fragments[index].highlights
                )
            },
            value.markers.indices.map { Marker(it, markerSizes[it].first, demand.bounds("marker$it")) }
            , compact
        )
    }

    /**
     * The key is passed twice to UiNodes.external; height and maxHeight are both set to the given
     * height, overriding any height in style.
     */
    private fun measuredLeaf(key: String, height: Float, style: UiNodeStyle = UiNodeStyle()): UiNode =
        UiNodes.external(
            key,
            key,
            0L,
            UiContentMode.PREPARED,
            style.copy(preferredHeight = height, maxHeight = height)
        )

    /**
     * Measures before arranging at origin (0, 0); the returned object answers the bounds(key)
     * lookups.
     */
    private fun naturalGeometry(root: UiNode, width: Float) =
        UiGeometryCompilation.demand(UiTreeDescription(0L, root)).also {
            it.measure(width)
            it.arrange(0f, 0f, width)
        }

    /**
     * Each newline-separated paragraph is trimmed and wrapped separately; an empty or blank
     * paragraph yields one empty line, so blank lines survive.
     */
    fun wrap(text: String, width: Float, measure: (String) -> Float): List<String> {
        require(width.isFinite() && width > 0f)
        return text.split('\n').flatMap { paragraph ->
            val lines = mutableListOf<String>()
            var rest = paragraph.trim()
            if (rest.isEmpty()) lines += ""
            while (rest.isNotEmpty()) {
                // The rest of the paragraph fits, so it becomes the last line.
                if (measure(rest) <= width) {
                    lines += rest
                    break
                }
                var low = 0
                var high = rest.codePointCount(0, rest.length)
                // Binary search over code points for the longest fitting prefix, rounding mid up
                // so low = mid always advances. For 10 code points where 6 fit: mid 5 fits, 8
                // fails, 6 fits, 7 fails, leaving low = 6.
                while (low < high) {
                    val mid = (low + high + 1) / 2
                    val end = rest.offsetByCodePoints(0, mid)
                    if (measure(rest.substring(0, end)) <= width) low = mid else high = mid - 1
                }
                // Throws when not even one code point fits the width.
                require(low > 0) { "item_title_glyph_width_unavailable" }
                var cut = rest.offsetByCodePoints(0, low)
                val prefix = rest.substring(0, cut)
                // For "hello world" where "hello wo" fits, the cut lands inside "world", moves
                // back to the space, and the line is "hello" with "world" left over.
                val boundary = prefix.indexOfLast { it.isWhitespace() }
                // Preserve Unicode scalar integrity, but prefer a space inside the largest fitting scalar prefix.
                if (boundary > 0 && cut < rest.length && !rest[cut].isWhitespace()) cut = boundary
                lines += rest.substring(0, cut).trimEnd()
                rest = rest.substring(cut).trimStart()
            }
            lines
        }
    }

    /**
     * The result is never below the fallback, so a font taller than the row grows the line and a
     * shorter one does not shrink it.
     */
    private fun lineHeight(fallback: Float, fontHeight: (String) -> Float, path: String): Float {
        // Falls back to the row height when the font reports no usable height.
        val height = fontHeight(path).takeIf { it.isFinite() && it > 0f } ?: fallback
        return maxOf(fallback, height)
    }

    /**
     * Appends a keyed TextLine per wrapped part to output and returns matching leaves with keys
     * "prefix.index". Highlights are recomputed over all parts each time and the index-th list
     * taken.
     */
    private fun fragments(
        item: ItemCard,
        output: MutableList<Pair<String, TextLine>>,
        prefix: String,
        text: List<String>,
        fontPath: String,
        height: Float,
        summaryIndex: Int
    ) = text.mapIndexed { index, wrapped ->
        val key = "$prefix.$index"
        output += key to TextLine(
            wrapped,
            fontPath,
            LayoutRect(),
            summaryIndex,
            if (summaryIndex < 0) emptyList() else fragmentHighlights(
                item.lines[summaryIndex].text,
                text,
                item.lines[summaryIndex].highlights
            )[index]
        )
        measuredLeaf(key, height)
    }

    private fun Float?.orZero() = this ?: 0f

    /**
     * Line built before geometry on the image path; summary -1 marks title fragments.
     */
    private data class Fragment(
        val text: String,
        val font: String,
        val summary: Int = -1,
        val highlights: List<ItemTextHighlight> = emptyList()
    )

    private fun isUpper(position: ItemMarkerPosition) =
        position == ItemMarkerPosition.IMAGE_TOP_LEFT || position == ItemMarkerPosition.IMAGE_TOP_RIGHT
    /**
     * Sums the box sizes plus one gap between neighbours; an empty edge gives 0, and sizes 30 and
     * 40 with gap 8 give 78.
     */
    private fun edgeWidth(gap: Float, sizes: List<Triple<String, Float, Float>>, indices: List<Int>) =
        indices.sumOf { sizes[it].second.toDouble() }.toFloat() + gap * (indices.size - 1).coerceAtLeast(0)
}
