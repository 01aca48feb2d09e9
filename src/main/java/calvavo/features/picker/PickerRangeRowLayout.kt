/*
 * The wing picker's range row. Combined with damage, it is one row of damage buttons and the
 * engagement-range label and slider (DamageRangeRow, through EngagementRangeRowNode and
 * EngagementRangeRowRenderer); on its own, it is a RangeControl placed in the "rangeControl" cell
 * below the section's heading offset. Changes mark the filter row changed.
 */
package calvavo.features.picker

import calvavo.geometry.LayoutRect
import calvavo.ui.controls.FilterRow
import calvavo.ui.controls.RangeControl
import calvavo.ui.layout.LayoutNode
import calvavo.ui.layout.MeasuredCompositeNode
import calvavo.ui.layout.PickerFilterSectionLayout
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.layout.UiGeometryDemand

internal object PickerRangeRowLayout {
    // Damage buttons and range in one row.
    fun measure(metrics: ResponsiveMetrics, width: Float): LayoutNode =
        EngagementRangeRowNode(metrics)(width)

    // The range alone, one row of the given height below the heading offset.
    fun measure(metrics: ResponsiveMetrics, width: Float, rowHeight: Float, headingOffset: Float): LayoutNode =
        PickerFilterSectionLayout.rangeGeometry(width, metrics, headingOffset, rowHeight)

    fun render(row: FilterRow, bounds: LayoutRect, node: MeasuredCompositeNode, metrics: ResponsiveMetrics, state: WingState, withDamage: Boolean) {
        if (withDamage) {
            EngagementRangeRowRenderer(node, metrics, state)(row, bounds)
            return
        }
        val cell = (node.content() as UiGeometryDemand).bounds("rangeControl", bounds.x, bounds.y)
        // The row owns the control before its panel is sized and moved to the measured cell.
        RangeControl(
            row.panel, cell.width, cell.height, state, false, metrics,
            row::treeQualified,
            row::treeContentActive,
            0f,
        ) { row.changed() }.also {
            row.ownContent(it)
            it.panel.position.setSize(cell.width, cell.height)
            it.panel.position.inTL(cell.x, cell.y)
        }
    }
}
