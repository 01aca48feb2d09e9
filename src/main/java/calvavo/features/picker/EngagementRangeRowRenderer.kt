/*
 * Renders the engagement-range row. It hands DamageRangeRow the row's rectangle, the measured
 * content of combined, the metrics and the wing state, and marks the row changed whenever the
 * range is edited.
 */
package calvavo.features.picker

import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.ui.controls.DamageRangeRow
import calvavo.ui.controls.FilterRow
import calvavo.ui.layout.MeasuredCompositeNode
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.layout.UiGeometryDemand

internal class EngagementRangeRowRenderer(
    private val combined: MeasuredCompositeNode,
    private val metrics: ResponsiveMetrics,
    private val state: WingState
) : (FilterRow, LayoutRect) -> Unit {
    override fun invoke(s: FilterRow, r: LayoutRect) {
        // The cast throws ClassCastException if combined holds content that is not a
        // UiGeometryDemand.
        DamageRangeRow.render(s, r, combined.content() as UiGeometryDemand,
            metrics, state, I18n.text("filters.engagementRange"), changed = {s.changed()})
    }
}
