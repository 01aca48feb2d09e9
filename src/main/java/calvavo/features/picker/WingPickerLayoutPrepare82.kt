/*
 * Fills the source slot with a newly built tree placed in the filter row's panel. The slot's
 * replace call receives the target rectangle and the factory that builds the tree.
 */
package calvavo.features.picker

import calvavo.geometry.LayoutRect
import calvavo.sources.ModSource
import calvavo.ui.controls.FilterRow
import calvavo.ui.controls.ModSourceTree
import calvavo.ui.controls.SourceTreeSlot
import calvavo.ui.layout.ResponsiveMetrics
import com.fs.starfarer.api.ui.UIPanelAPI

internal class WingPickerLayoutPrepare82(private val sourceSlot: SourceTreeSlot, private val s: FilterRow, private val r: LayoutRect, private val offset: Float, private val th: Float, private val buttonGap: Float, private val picker: UIPanelAPI, private val state: WingState, private val sources: List<ModSource>, private val sourceRows: Int, private val metrics: ResponsiveMetrics, private val session: PickerIntegration.Session) : () -> ModSourceTree {
    override fun invoke(): ModSourceTree {
// The target rectangle keeps the row's x and width, moves down by offset and has height th. For
// example, with r.y = 100 and offset = 20, the tree starts at y = 120.
return sourceSlot.replace(
    s.panel,
    LayoutRect(r.x, r.y + offset, r.width, th),
    WingPickerLayoutPrepare821(r, th, buttonGap, picker, state, sources, sourceRows, metrics, s, session)
 )
 }
}
