/*
 * Remembers one scroll offset per source view. Non-finite values are dropped, and a saved offset
 * is clamped into range when it is read back.
 */
package calvavo.search

import calvavo.sources.HullModSourceView

class SourceScrollPositions {
    private val offsets = mutableMapOf<HullModSourceView, Float>()

    fun save(view: HullModSourceView, offset: Float?) {
        if (offset != null && offset.isFinite()) offsets[view] = offset.coerceAtLeast(0f)
    }

    /**
     * For example, a saved 300 with maximum 120 restores 120, and a NaN maximum restores 0.
     */
    fun restore(view: HullModSourceView, maximum: Float): Float =
        (offsets[view] ?: 0f).coerceIn(0f, maximum.takeIf { it.isFinite() }?.coerceAtLeast(0f) ?: 0f)

    fun clear() = offsets.clear()

    fun snapshot(): Map<HullModSourceView, Float> = offsets.toMap()
}
