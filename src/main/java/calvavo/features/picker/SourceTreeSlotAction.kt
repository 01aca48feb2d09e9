/*
 * Rebuilds the mod source tree inside a source tree slot when invoked. It asks the slot to replace
 * its content within the filter row's panel, using a rectangle pushed down by the offset. A
 * ModSourceTreeFactory carrying the same captured values builds the new tree.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.geometry.LayoutRect
import calvavo.sources.ModSource
import calvavo.ui.controls.FilterRow
import calvavo.ui.controls.ModSourceTree
import calvavo.ui.controls.SourceTreeSlot
import calvavo.ui.layout.ResponsiveMetrics

internal class SourceTreeSlotAction(
    private val sourceSlot: SourceTreeSlot,
    private val s: FilterRow,
    private val r: LayoutRect,
    private val offset: Float,
    private val sourceControlHeight: Float,
    private val controlGap: Float,
    private val picker: UIPanelAPI,
    private val state: WeaponState,
    private val sources: List<ModSource>,
    private val sourceRows: Int,
    private val metrics: ResponsiveMetrics,
    private val session: PickerIntegration.Session
) : () -> ModSourceTree {
    override fun invoke(): ModSourceTree = sourceSlot.replace(
            s.panel, LayoutRect(r.x, r.y + offset, r.width,
                (r.height - offset).coerceAtLeast(sourceControlHeight)),
            ModSourceTreeFactory(
                r, offset, sourceControlHeight, controlGap,
                picker, state, sources, sourceRows, metrics, s, session
            )
        )
}
