/*
 * Builds the mod-source filter section of the weapon picker when invoked with a filter row and its
 * rectangle. It first prepares the section heading and its offset through WeaponPickerLayout. It
 * then registers a fresh SourceTreeSlot with the row and rebuilds the tree inside a timed
 * UiPerformance measurement. The constructor captures everything the rebuild needs, so every
 * invocation reuses the same picker, state, sources and session.
 */
package calvavo.features.picker

import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.diagnostics.ui.UiPerformance
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.sources.ModSource
import calvavo.ui.controls.FilterRow
import calvavo.ui.controls.ModSourceTree
import calvavo.ui.controls.SourceTreeSlot
import calvavo.ui.layout.PickerLayoutSpec
import calvavo.ui.layout.PickerSlot
import calvavo.ui.layout.ResponsiveMetrics

/**
 * Builds the reusable mod-source tree.
 */
private class SourceTreeRow(
    private val picker: UIPanelAPI,
    private val layout: PickerLayoutSpec,
    private val metrics: ResponsiveMetrics,
    private val heading: Float,
    private val headingOffset: Float,
    private val sourceControlHeight: Float,
    private val controlGap: Float,
    private val state: WeaponState,
    private val sources: List<ModSource>,
    private val sourceRows: Int,
    private val session: PickerIntegration.Session,
) : (FilterRow, LayoutRect) -> ModSourceTree {

    override fun invoke(section: FilterRow, rect: LayoutRect): ModSourceTree {
        WeaponPickerLayout.prepareHeading(
            layout,
            metrics,
            heading,
            PickerSlot.MOD_SOURCE,
            section,
            rect,
            I18n.text("source.title"),
        )
        val sourceHeadingOffset =
            WeaponPickerLayout.prepareFilterHeadingOffset(
                layout,
                metrics,
                headingOffset,
                PickerSlot.MOD_SOURCE,
            )
        val slot = SourceTreeSlot()
        // The slot is retained under the "source-tree" key, paired with releaseSourceSlot, before
        // the rebuild runs, so the slot the rebuild fills is the one the row will later release.
        section.retainResource(
            "source-tree",
            releaseSourceSlot(slot),
        )
        // The rebuild is timed as a SOURCE_TREE_REBUILD operation for the "weapon" picker, and the
        // tree it produces is returned straight to the caller.
        return UiPerformance.measure(
            picker,
            "weapon",
            UiPerformance.Operation.SOURCE_TREE_REBUILD,
        ) {
            rebuildSourceTree(
                slot,
                section,
                rect,
                sourceHeadingOffset,
                sourceControlHeight,
                controlGap,
                picker,
                state,
                sources,
                sourceRows,
                metrics,
                session,
            )
        }
    }
}
