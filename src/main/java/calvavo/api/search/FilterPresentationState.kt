/*
 * Captures a non-default view, query, expansion flags and per-view scroll offsets.
 */
package calvavo.api.search

import kotlin.math.abs

class FilterPresentationState(
    val view: FilterSourceView,
    val query: String,
    expanded: Map<String, Boolean>,
    offsets: Map<FilterSourceView, Float>,
) {
    val expanded: Map<String, Boolean> = expanded.copyMap()
    val offsets: Map<FilterSourceView, Float> = offsets.copyMap()

    init {
        require(view != FilterSourceView.DEFAULT)
        require(this.offsets.all {
            // Because abs(NaN) and abs(infinity) fail this test, only finite values such as 12.5f
            // pass, and they must also be non-negative.
            it.key != FilterSourceView.DEFAULT && abs(it.value) <= Float.MAX_VALUE && it.value >= 0f
        })
    }
}
