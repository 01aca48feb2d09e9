/*
 * Supplies the weapon sort control as external content. On prepare it builds a WeaponSortControl
 * on the context surface, sized to the context budget, and pins its panel to the surface's
 * top-left. It records the control in the shared popups list and returns the control's header as
 * the lease.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.ResponsiveMetrics

internal class SortContent(
    val picker: UIPanelAPI,
    val state: WeaponState,
    val host: UIPanelAPI,
    val metrics: ResponsiveMetrics,
    val popups: MutableList<WeaponSortControl>
) : UiExternalContent {
    override fun prepare(context: UiContentPreparation): UiContentLease {
        val control = WeaponSortControl(
            context.surface as UIPanelAPI,
            context.budget.width,
            context.budget.height,
            picker,
            state,
            host,
            SortAcceptsInput(context),
            SortIsContentActive(context),
            LayoutDefinitions.popupGap * metrics.scale,
            context
        )
        control.panel.position.inTL(0f, 0f)
        popups.add(control)
        return control.header
    }
}
