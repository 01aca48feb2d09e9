/*
 * Finds the rows inside a viewport, either by an overlap test per component or by arithmetic on a
 * uniform row pitch; matches checks a measured row against expected geometry.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIComponentAPI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.ranges.IntRange
import calvavo.game.ui.NativeGeometry

object VisibleRowWindow {
    fun <T> visible(
        rows: List<T>,
        viewport: UIComponentAPI,
        component: (T) -> UIComponentAPI
    ): List<T> = rows.filter { NativeGeometry.overlaps(component(it), viewport, true) }

    fun matches(top: Float, height: Float, expectedTop: Float, expectedHeight: Float): Boolean =
        top.isFinite() && height.isFinite() && expectedTop.isFinite() && expectedHeight.isFinite() && height > 0f &&
            abs(height - expectedHeight) <= 0.01f && abs(top - expectedTop) <= 0.1f

    fun range(
        count: Int,
        firstTop: Float,
        height: Float,
        pitch: Float,
        viewportBottom: Float,
        viewportTop: Float
    ): IntRange? {
        // Returns null for a negative count, any non-finite input, a pitch smaller than the row
        // height, or an empty viewport.
        if (count < 0 || !listOf(firstTop, height, pitch, viewportBottom, viewportTop).all { it.isFinite() } ||
            height <= 0f || pitch < height || viewportTop <= viewportBottom
        ) return null
        if (count == 0) return IntRange.EMPTY
        // Example: firstTop 500, height 20, pitch 25, viewport 300 to 400 and count 20 give start
        // floor(3.2)=3 and end ceil(8)+1=9, so the range is 3..9; both ends are clamped to valid
        // indices.
        val start = floor((firstTop - height - viewportTop) / pitch)
            .toInt().coerceIn(0, count - 1)
        val end = (ceil((firstTop - viewportBottom) / pitch).toInt() + 1)
            .coerceIn(0, count - 1)
        return start..end
    }
}
