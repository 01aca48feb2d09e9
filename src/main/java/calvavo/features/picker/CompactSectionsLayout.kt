/*
 * Builds the compact weapon-picker filter area as a function of width. It creates a single
 * untitled property section covering every label, followed by the recovery section. The list is
 * stored in a shared reference for other code to read, then stacked in a column spaced by
 * headingGap and compiled into a LayoutNode. Unlike the advanced layout, it has no heading spacer
 * and no collapsed state.
 */
package calvavo.features.picker

import kotlin.jvm.internal.Ref
import calvavo.api.search.FilterLayout
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription
import calvavo.api.ui.UiVisibility
import calvavo.ui.layout.FilterGroupLayout
import calvavo.ui.layout.FilterSectionLayout
import calvavo.ui.layout.LayoutNode
import calvavo.ui.layout.UiGeometryCompilation

/** Lays out the compact property section followed by the recovery section in one document. */
private class CompactSectionsLayout(
    private val sections: Ref.ObjectRef<List<FilterSectionLayout.Nodes>>,
    private val labels: List<String>,
    private val row: Float,
    private val heading: Float,
    private val controlGap: Float,
    private val headingGap: Float,
    private val propertyLayout: FilterLayout,
    private val propertyTextWidths: Map<String, Float>,
    private val recoveryLabels: List<String>,
    private val recoveryTrack: FilterGroupLayout.Track,
    private val recoveryTitle: String,
    private val rangeRecovery: Boolean,
    private val recoveryVisibility: UiVisibility,
) : (Float) -> LayoutNode {

    override fun invoke(width: Float): LayoutNode {
        // The property section passes a null title and a zero label width. Its cell minimum comes
        // from preparePropertyMinimum, which works from the row height and the measured text
        // widths of the labels.
        sections.element =
            listOf(
                FilterSectionLayout.build(
                    "properties",
                    width,
                    labels.size,
                    WeaponPickerLayout.preparePropertyMinimum(row, propertyTextWidths, labels),
                    row,
                    heading,
                    null,
                    0f,
                    controlGap,
                    headingGap,
                    propertyLayout,
                ),
            ) +
                WeaponPickerLayout.prepareRecoverySection(
                    recoveryLabels,
                    recoveryTrack,
                    row,
                    heading,
                    recoveryTitle,
                    controlGap,
                    headingGap,
                    propertyLayout,
                    rangeRecovery,
                    recoveryVisibility,
                    width,
                )
        // The column reads back the list just stored in the shared reference, so the property
        // section comes first and the recovery nodes follow it.
        val properties =
            UiNodes.column(
                "propertiesWithRecovery",
                sections.element.map(FilterSectionLayout.Nodes::node),
                UiNodeStyle(gap = headingGap),
            )
        return UiGeometryCompilation.demand(UiTreeDescription(0L, properties)) as LayoutNode
    }
}
