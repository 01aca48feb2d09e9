/*
 * Builds a column of fixed-height rows from native row heights and measures it at the given width
 * and their summed height. Zero-height rows are left as spacers instead of external content.
 */
package calvavo.ui.layout

import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription

/** Measures a column of rows from native row heights. */
object NativeDetailGroupLayout {
    fun measure(
        key: String,
        width: Float,
        heights: List<Float>,
    ): UiTreePlan {
        require(key.isNotBlank())
        require(width.isFinite() && width > 0.0f)
        require(heights.isNotEmpty() && heights.all { value -> value.isFinite() && value >= 0.0f })
        val rows = heights.mapIndexed { index, height ->
            val path = "$key.$index"
            val style = UiNodeStyle(preferredHeight = height, minHeight = height, maxHeight = height)
            if (height == 0.0f) {
                UiNodes.spacer(path, style)
            } else {
                UiNodes.external(path, path, 0L, UiContentMode.PREPARED, style)
            }
        }
        // Heights 10, 0 and 5 are measured as a 15-unit column.
        return UiGeometryCompilation.measureBounds(
            UiTreeDescription(0L, UiNodes.column(key, rows)),
            width,
            heights.sum(),
        )
    }
}
