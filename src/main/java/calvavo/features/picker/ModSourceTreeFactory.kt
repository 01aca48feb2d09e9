/*
 * Builds a ModSourceTree on a staging panel when a source tree slot asks for one. Size, sources,
 * row count and metrics are captured up front. Refresh and filter-change callbacks are bound to
 * the picker. Participation and activity checks are bound to the filter row. Panels the tree
 * retains are reported through the register function it is given. The session's panel reset is
 * installed once the tree exists.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.geometry.LayoutRect
import calvavo.sources.ModSource
import calvavo.ui.controls.FilterRow
import calvavo.ui.controls.ModSourceTree
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.ResponsiveMetrics

internal class ModSourceTreeFactory(
    private val r: LayoutRect,
    private val offset: Float,
    private val sourceControlHeight: Float,
    private val controlGap: Float,
    private val picker: UIPanelAPI,
    private val state: WeaponState,
    private val sources: List<ModSource>,
    private val sourceRows: Int,
    private val metrics: ResponsiveMetrics,
    private val s: FilterRow,
    private val session: PickerIntegration.Session
) : (CustomPanelAPI, (CustomPanelAPI) -> Unit) -> ModSourceTree {
    override fun invoke(
        staging: CustomPanelAPI,
        register: (CustomPanelAPI) -> Unit
    ): ModSourceTree = ModSourceTree(
            staging, r.width,
            (r.height - offset).coerceAtLeast(sourceControlHeight),
            LayoutDefinitions.sourceTreeRowHeight, controlGap, picker, state, sources,
            sourceRows, "weapons:modSources", metrics, PickerRefreshAction(picker),
            EnhancedFiltersAction(picker),
            canInteract = TreeQualifiedQuery(s),
            contentActive = TreeContentActiveQuery(s),
            registerSurface = register
        ).also {
            // requireNotNull throws IllegalArgumentException if the session has no panelReset, so
            // it must be set before the factory is invoked.
            it.usePanelReset(
                requireNotNull(session.panelReset)
            )
        }
}
