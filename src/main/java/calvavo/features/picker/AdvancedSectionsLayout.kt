/*
 * Builds the advanced filter area of the weapon picker as a layout function of the available
 * width. One property section is built for each entry in propertyLabels, using the matching track
 * and title at the same index, and the recovery section is appended after them. The combined list
 * is published through a shared reference so other code can reach the section nodes. The whole
 * area is then wrapped in a column with a heading spacer and compiled into a LayoutNode.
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
import calvavo.ui.layout.PickerLayoutSpec
import calvavo.ui.layout.PickerSlot
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.layout.UiGeometryCompilation

/**
 * Creates the complete UI description only after the document width is known.
 *
 * The built sections are also stored in `sections`.
 */
private class AdvancedSectionsLayout(
    private val sections: Ref.ObjectRef<List<FilterSectionLayout.Nodes>>,
    private val propertyLabels: List<List<String>>,
    private val headingGap: Float,
    private val state: WeaponState,
    private val propertyTracks: List<FilterGroupLayout.Track>,
    private val row: Float,
    private val heading: Float,
    private val propertyTitleTexts: List<String>,
    private val controlGap: Float,
    private val propertyLayout: FilterLayout,
    private val recoveryLabels: List<String>,
    private val recoveryTrack: FilterGroupLayout.Track,
    private val recoveryTitle: String,
    private val rangeRecovery: Boolean,
    private val recoveryVisibility: UiVisibility,
    private val layout: PickerLayoutSpec,
    private val metrics: ResponsiveMetrics,
    private val headingOffset: Float,
) : (Float) -> LayoutNode {

    override fun invoke(width: Float): LayoutNode {
        // propertyLabels, propertyTracks and propertyTitleTexts are read at the same index, so the
        // other two lists must be at least as long as propertyLabels. For three label groups, the
        // sections are named property0, property1 and property2.
        val builtSections =
            propertyLabels.mapIndexed { section, labels ->
                FilterSectionLayout.build(
                    "property$section",
                    width,
                    labels.size,
                    propertyTracks[section].cellMinimum,
                    row,
                    heading,
                    propertyTitleTexts[section],
                    propertyTracks[section].labelWidth,
                    controlGap,
                    headingGap,
                    propertyLayout,
                )
            } +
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
        // The shared reference is overwritten on every call, so it always holds the sections built
        // for the most recent width.
        sections.element = builtSections
        val headingSpacing =
            WeaponPickerLayout.prepareFilterHeadingOffset(
                layout,
                metrics,
                headingOffset,
                PickerSlot.WEAPON_PROPERTIES,
            )
        // The spacer uses the PickerSlot.WEAPON_PROPERTIES heading offset as both its prepared and
        // its minimum height, which reserves that space above the section rows.
        val properties =
            UiNodes.column(
                "advancedContent",
                listOf(
                    UiNodes.spacer(
                        "sectionHeading",
                        UiNodeStyle(preferredHeight = headingSpacing, minHeight = headingSpacing),
                    ),
                ) +
                    listOf(
                        UiNodes.column(
                            "advancedRows",
                            builtSections.map(FilterSectionLayout.Nodes::node),
                            UiNodeStyle(gap = headingGap),
                            if (state.advancedOpen) {
                                // When advancedOpen is false the rows column is collapsed. The
                                // sections are still built and stored in the shared reference
                                // either way.
                                UiVisibility.VISIBLE
                            } else {
                                UiVisibility.COLLAPSED
                            },
                        ),
                    ),
            )
        // The compiled geometry is cast to LayoutNode, the type this function must return.
        return UiGeometryCompilation.demand(UiTreeDescription(0L, properties)) as LayoutNode
    }
}
