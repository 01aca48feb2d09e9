/*
 * Draws the advanced weapon-properties area. The heading is always drawn. Only while
 * state.advancedOpen is set, each property group then gets a titled section of option buttons,
 * followed by the ammo recovery section when that applies. Group index i is used at the same index
 * in sections, shortTitles, titles, propertyLabels and propertyTracks, so all of these lists must
 * line up in group order. Each button's checked state and click action read the group's flags when
 * they run, not when the spec is built.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.TooltipMakerAPI
import kotlin.jvm.internal.Ref
import calvavo.api.search.FilterLayout
import calvavo.api.ui.UiTextAppearance
import calvavo.diagnostics.ui.PickerDiagnostics
import calvavo.game.ui.NativeControls
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.search.FilterSelection
import calvavo.search.Flag
import calvavo.ui.controls.FilterGroupHeading
import calvavo.ui.controls.FilterRow
import calvavo.ui.layout.FilterGroupLayout
import calvavo.ui.layout.FilterSectionLayout
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.MeasuredCompositeNode
import calvavo.ui.layout.PickerFilterGroup
import calvavo.ui.layout.PickerLayoutSpec
import calvavo.ui.layout.PickerSlot
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.layout.UiGeometryDemand

internal class AdvancedPickerRenderer(
    private val state: WeaponState,
    private val propertyGroups: List<List<Flag>>,
    private val showRecovery: Boolean,
    private val rangeRecovery: Boolean,
    private val sections: Ref.ObjectRef<List<FilterSectionLayout.Nodes>>,
    private val advanced: MeasuredCompositeNode,
    private val layout: PickerLayoutSpec,
    private val metrics: ResponsiveMetrics,
    private val heading: Float,
    private val propertyLayout: FilterLayout,
    private val propertyDeclaration: PickerFilterGroup,
    private val shortTitles: List<String>,
    private val titles: List<String>,
    private val propertyLabels: List<List<String>>,
    private val frame: NativePicker.Frame,
    private val propertyTracks: List<FilterGroupLayout.Track>,
    private val controlGap: Float,
    private val recoveryTitle: String,
    private val recoveryLabels: List<String>,
) : (FilterRow, LayoutRect) -> Unit by { s, r ->
    WeaponPickerLayout.`prepare$heading`(
        layout,
        metrics,
        heading,
        PickerSlot.WEAPON_PROPERTIES,
        s,
        r,
        I18n.text("filters.advanced"),
    )
    /**
     * When the panel is collapsed, only the heading above is drawn.
     */
    if (state.advancedOpen) {
        propertyGroups.forEachIndexed { index, group ->
            val tree = advanced.content() as UiGeometryDemand
            // Property sections are expected first, in group order. The recovery section is found
            // by its key further down.
            val nodes = sections.element[index]
            val section = nodes.placed(tree, r.x, r.y)
            val title = section.title
            // With paragraph appearance, a fitted subheading is used. It shows the short title
            // when the declaration asks for one and always passes the full title as the second
            // text. Any other appearance uses a plain group heading. A null title draws no heading
            // at all.
            if (propertyLayout.titleAppearance == UiTextAppearance.PARAGRAPH && title != null) {
                NativeControls.fittedSubheading(
                    s.panel,
                    title,
                    if (propertyDeclaration.shortTitles) shortTitles[index] else titles[index],
                    titles[index],
                    LayoutDefinitions.sourceTreeTooltipWidth,
                    TooltipMakerAPI.TooltipLocation.BELOW,
                )
            } else if (title != null) {
                FilterGroupHeading.mount(s.panel, title, titles[index], true)
            }
            val cells = section.buttons
            // There is one spec per option label. The choice index is what the selection check and
            // the action use to identify the option.
            val specs = propertyLabels[index].mapIndexed { choice, label ->
                FilterRow.ButtonSpec(
                    label,
                    FilterSelection.optionSelected(group, choice),
                    checkedProvider = OptionSelectedCheck(group, choice),
                    stateKey = GroupEnabledAndAmmoRecovery(group, state),
                )
            }
            // The number of placed cells must not exceed the label count for this group, because
            // each cell looks up specs by its choice index.
            cells.forEachIndexed { choice, cell ->
                s.renderButton(
                    cell,
                    specs[choice],
                    SelectOptionAction(group, choice, state),
                )
            }
            // Track measurements are reported under keys such as property0 and property1, one per
            // group.
            PickerDiagnostics.filterTracks(
                frame,
                "property$index",
                section,
                propertyTracks[index].cellMinimum,
                propertyTracks[index].labelWidth,
                controlGap,
                propertyLayout,
            )
        }
        // This block is inside the open check, so recovery is never drawn while the panel is
        // collapsed.
        if (showRecovery && !rangeRecovery) {
            // This throws unless exactly one section carries the ammoRecovery key.
            val nodes = sections.element.single {
                it.node.key == "ammoRecovery"
            }
            val tree = advanced.content() as UiGeometryDemand
            WeaponPickerLayout.`prepare$renderRecovery`(
                recoveryTitle,
                recoveryLabels,
                state,
                s,
                nodes,
                tree,
                r,
            )
        }
    }
}
