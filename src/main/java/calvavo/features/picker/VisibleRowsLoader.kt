/*
 * Returns the rows visible in the render panel and records their count in the shared IntRef, so a
 * counter reading that ref sees the latest load.
 */
package calvavo.features.picker

import kotlin.jvm.internal.Ref

private class VisibleRowsLoader(
    private val rows: List<WeaponDecorations.WeaponRow>,
    private val render: OverlayContext,
    private val visibleCount: Ref.IntRef,
) : () -> List<WeaponDecorations.WeaponRow> {

    override fun invoke(): List<WeaponDecorations.WeaponRow> {
        val visible = WeaponDecorations.visibleRows(rows, render.panel)
        visibleCount.element = visible.size
        return visible
    }
}
