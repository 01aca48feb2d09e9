/*
 * The wing picker's range row. Combined with damage, it is one row of damage buttons and the range
 * label and slider (DamageRangeRow); on its own, it is the range label and slider placed in the
 * "rangeControl" cell below the section's heading offset. Changes mark the filter row changed.
 */
package calvavo.features.picker

import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.ui.controls.DamageRangeRow
import calvavo.ui.controls.FilterRow
import calvavo.ui.layout.LayoutNode
import calvavo.ui.layout.MeasuredCompositeNode
import calvavo.ui.layout.PickerFilterSectionLayout
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.layout.UiGeometryDemand

internal object PickerRangeRowLayout {
    // Damage buttons and range in one row.
    fun measure(metrics: ResponsiveMetrics, width: Float): LayoutNode =
        DamageRangeRow.build(width, metrics, I18n.text("picker.range"))

    // The range alone, one row of the given height below the heading offset.
    fun measure(metrics: ResponsiveMetrics, width: Float, rowHeight: Float, headingOffset: Float): LayoutNode =
        PickerFilterSectionLayout.rangeGeometry(width, metrics, headingOffset, rowHeight)

    fun render(row: FilterRow, bounds: LayoutRect, node: MeasuredCompositeNode, metrics: ResponsiveMetrics, state: WingState, withDamage: Boolean) {
        val geometry = node.content() as UiGeometryDemand
        val label = I18n.text("picker.range")
        if (withDamage) {
            DamageRangeRow.render(row, bounds, geometry, metrics, state, label) { row.changed() }
        } else {
            val cell = geometry.bounds("rangeControl", bounds.x, bounds.y)
            val range = DamageRangeRow.build(cell.width, metrics, label, includeDamageIcons = false, verticalInset = 0f)
                .also {
                    it.measure(cell.width)
                    it.arrange(0f, 0f, cell.width)
                }
            DamageRangeRow.render(row, cell, range, metrics, state, label, includeDamageIcons = false) { row.changed() }
        }
    }
}
