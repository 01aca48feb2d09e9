/*
 * Reports the total row count beside the visible count held in the shared IntRef, which keeps its
 * previous value until a loader writes it.
 */
package calvavo.features.picker

import kotlin.jvm.internal.Ref

private class VisibleRowCounts(
    private val rows: List<WeaponDecorations.WeaponRow>,
    private val visibleCount: Ref.IntRef,
) : () -> Map<String, Int> {

    override fun invoke(): Map<String, Int> = mapOf(
        "rows" to rows.size,
        "visibleRows" to visibleCount.element
    )
}
