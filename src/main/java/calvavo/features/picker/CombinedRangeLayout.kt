/*
 * Builds the damage range row for the combined picker layout once the width is known, titling it
 * with the localized "filters.range" text.
 */
package calvavo.features.picker

import calvavo.api.ui.UiVisibility
import calvavo.localization.I18n
import calvavo.ui.controls.DamageRangeRow
import calvavo.ui.layout.LayoutNode
import calvavo.ui.layout.ResponsiveMetrics

/**
 * Supplies the combined-layout damage range row once the width is known.
 */
internal class CombinedRangeLayout(
    private val metrics: ResponsiveMetrics,
    private val labels: List<String>,
    private val recoveryVisibility: UiVisibility,
    private val headerDamage: Boolean,
    private val recoveryColumns: Int,
) : (Float) -> LayoutNode {

    /**
     * headerDamage is inverted before it is passed on, so true here turns the row's damage header
     * off. recoveryColumns sets the minimum number of first text columns.
     */
    override fun invoke(width: Float): LayoutNode =
        DamageRangeRow.build(
            width,
            metrics,
            I18n.text("filters.range"),
            labels,
            recoveryVisibility,
            includeDamageIcons = !headerDamage,
            trailingTrackCount = recoveryColumns,
        )
}
