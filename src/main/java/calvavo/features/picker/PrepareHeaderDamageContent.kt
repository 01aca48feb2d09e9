/*
 * Supplies the header damage filter row as external content. It builds a FilterRow that fills the
 * preparation budget and lays the damage grid out to that width. The damage flags are rendered
 * into the grid's cells, and the row is returned as the lease.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.search.Flag
import calvavo.ui.controls.FilterRow
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.layout.UiGridGeometry

internal class PrepareHeaderDamageContent(
    private val picker: UIPanelAPI,
    private val headerDamageGrid: UiGridGeometry?,
    private val damage: List<Flag>,
    private val names: List<String>,
    private val metrics: ResponsiveMetrics
) : UiExternalContent {
    /**
     * Input admission and activity are delegated to the context, and each change asks the picker
     * to refresh its enhanced filters.
     */
    override fun prepare(context: UiContentPreparation): UiContentLease {
        val row = FilterRow(
            context.surface,
            context.budget.width,
            context.budget.height,
            picker,
            onChanged = {
                NativePicker.requestEnhancedFiltersChanged(picker)
            },
            contentAdmitted = context::acceptsInput,
            contentActive = context::isContentActive,
            inputAdmission = context::inputAdmission
        )
        // Handed to the context before checkNotNull, which throws IllegalStateException when no
        // header damage grid was given.
        context.deferCleanup("damage-row-input", row)
        row.panel.position.inTL(0f, 0f)
        val grid = checkNotNull(headerDamageGrid)
        // Measure comes before arrange, so a 300-wide budget lays the grid out from (0, 0) across
        // 300 units, matching the row's top-left placement.
        grid.node.measure(context.budget.width)
        grid.node.arrange(0f, 0f, context.budget.width)
        WeaponPickerLayout.renderDamage(
            damage,
            names,
            metrics,
            row,
            grid.cells(0f, 0f)
        )
        return row
    }
}
