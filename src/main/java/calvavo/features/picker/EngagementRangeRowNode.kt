/*
 * Builds the engagement-range damage row layout node for a given width, labelled with the
 * localized engagement range text.
 */
package calvavo.features.picker

import calvavo.localization.I18n
import calvavo.ui.controls.DamageRangeRow
import calvavo.ui.layout.LayoutNode
import calvavo.ui.layout.ResponsiveMetrics

internal class EngagementRangeRowNode(private val metrics: ResponsiveMetrics) : (Float) -> LayoutNode {
    override fun invoke(width: Float): LayoutNode {
return DamageRangeRow.build(width, metrics, I18n.text("filters.engagementRange"))
 }
}
