/*
 * Draws the compact picker's property buttons into a FilterRow at the given rectangle, then the
 * ammo recovery section when it applies. The section list is read through a shared Ref each time
 * the function runs, so it must be filled before the first call.
 */
package calvavo.features.picker

import kotlin.jvm.internal.Ref
import calvavo.geometry.LayoutRect
import calvavo.search.Flag
import calvavo.ui.controls.FilterRow
import calvavo.ui.layout.FilterSectionLayout
import calvavo.ui.layout.MeasuredCompositeNode
import calvavo.ui.layout.UiGeometryDemand

internal class CompactPickerRenderer(
    private val compact: MeasuredCompositeNode,
    private val sections: Ref.ObjectRef<List<FilterSectionLayout.Nodes>>,
    private val propertyGroups: List<List<Flag>>,
    private val labels: List<String>,
    private val showRecovery: Boolean,
    private val rangeRecovery: Boolean,
    private val state: WeaponState,
    private val recoveryTitle: String,
    private val recoveryLabels: List<String>,
) : (FilterRow, LayoutRect) -> Unit by { s, r ->
    val tree = compact.content() as UiGeometryDemand
    /**
     * Only the first section's placed cells are used. The cell count must not exceed labels.size,
     * because each cell looks up specs by its index.
     */
    val cells = sections.element.first().placed(tree, r.x, r.y).buttons
    /**
     * Labels are matched by index against this flattened list, so it needs at least labels.size
     * flags.
     */
    val property = propertyGroups.flatten()
    val specs = labels.mapIndexed { index, label ->
        FilterRow.ButtonSpec(
            label,
            property[index].isEnabled,
            checkedProvider = FlagEnabledProvider(property, index),
            id = "property_${index / 2}",
            stateKey = PropertyButtonSemantic(propertyGroups, index, state),
        )
    }
    cells.forEachIndexed { index, cell ->
        s.renderButton(cell, specs[index], SelectPropertyGroupAction(propertyGroups, index, state))
    }
    /**
     * Recovery is drawn here only when it is shown and is not handled as range recovery.
     */
    if (showRecovery && !rangeRecovery) {
        // This throws unless exactly one section has the ammoRecovery key.
        val nodes = sections.element.single {
            it.node.key == "ammoRecovery"
        }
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
