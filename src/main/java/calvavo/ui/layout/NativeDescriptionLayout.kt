/*
 * Splits a row of a fixed width into a label column and an explanation column, then places both
 * once their native heights are known. Construction compiles the row with spacer leaves and zero
 * height to learn each column's width, and callers measure their native content at those widths.
 * finish then recompiles with external leaves at the tallest height and checks that the widths did
 * not move.
 */
package calvavo.ui.layout

import kotlin.math.max
import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription
import calvavo.geometry.LayoutRect

/** Description row split between a label column and an explanation column. */
class NativeDescriptionLayout(
    width: Float,
    private val gap: Float,
) {
    /**
     * Keeps at least one unit for the columns: width 100 with gap 8 gives 92 + 8 = 100, while
     * width 5 with gap 8 gives 1 + 8 = 9.
     */
    private val trackWidth = (width - gap).coerceAtLeast(1.0f) + gap

    init {
        require(width.isFinite() && width > 0.0f)
        require(gap.isFinite() && gap >= 0.0f)
    }

    /**
     * Declared after the init block, so this first compile only runs on a validated width and gap.
     */
    private val preparation: UiTreePlan = compile(null)

    val labelWidth: Float = checkNotNull(preparation.boundsInRoot("label")).width

    val explanationWidth: Float = checkNotNull(preparation.boundsInRoot("explanation")).width

    /** Without a height the columns are spacers; with one they are fixed-height native content. */
    private fun compile(height: Float?): UiTreePlan {
        val leaves = listOf("label", "explanation").mapIndexed { index, key ->
            val style = UiNodeStyle(
                minHeight = height ?: 0.0f,
                maxHeight = height ?: Float.POSITIVE_INFINITY,
                grow = if (index == 0) 1.0f else 2.0f,
            )
            if (height == null) {
                UiNodes.spacer(key, style)
            } else {
                UiNodes.external(key, key, 0L, UiContentMode.PREPARED, style)
            }
        }
        return UiGeometryCompilation.measureBounds(
            UiTreeDescription(0L, UiNodes.row("description", leaves, UiNodeStyle(gap = gap))),
            trackWidth,
            height ?: 0.0f,
        )
    }

    data class Plan(
        val label: LayoutRect,
        val explanation: LayoutRect,
        val height: Float,
    )

    fun finish(
        labelHeight: Float,
        explanationHeight: Float,
        minimumHeight: Float,
    ): Plan {
        require(listOf(labelHeight, explanationHeight, minimumHeight).all { it.isFinite() && it >= 0.0f })
        /**
         * The row takes the tallest input: label 12, explanation 30 and minimum 20 give 30; if all
         * three are zero, the next check fails.
         */
        val height = max(labelHeight, max(explanationHeight, minimumHeight))
        require(height > 0.0f)
        val tree = compile(height)

        fun rect(key: String): LayoutRect {
            val bounds = checkNotNull(tree.boundsInRoot(key))
            return LayoutRect(bounds.x, bounds.y, bounds.width, bounds.height)
        }

        val label = rect("label")
        val explanation = rect("explanation")
        check(label.width == labelWidth && explanation.width == explanationWidth) {
            "description_width_changed_after_native_measurement"
        }
        return Plan(label, explanation, height)
    }
}
