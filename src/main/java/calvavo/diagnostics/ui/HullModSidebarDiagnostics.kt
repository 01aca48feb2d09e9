/*
 * When UI diagnostics are enabled, logs one hullmod_sidebar layout event describing the sidebar
 * viewport, the source region split, the item-group grid, the fixed controls and the scroll
 * geometry of the type, mod and design lists. Mod and design content heights are recomputed
 * through SidebarLayout.rowsHeight and compared with the shared source viewport height to decide
 * whether each list needs scrolling. Native controls are reduced to plain bounds through
 * ComponentDiagnostics.
 */
package calvavo.diagnostics.ui

import com.fs.starfarer.api.ui.UIComponentAPI
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.features.hullmod.HullModSidebarBounds
import calvavo.game.ui.NativeControls
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.NumberedGroupGrid
import calvavo.ui.layout.SidebarLayout

/** Diagnostics for the hullmod refit sidebar layout. */
object HullModSidebarDiagnostics {
    /**
     * Every argument is only reported or used in derived figures; width and height are the sidebar
     * viewport size and feed the source-region and scroll values.
     */
    fun dump(
        width: Float,
        height: Float,
        edgeToEdge: Boolean,
        fixedWidth: Float,
        typeControlWidth: Float,
        contentWidth: Float,
        typeContent: NativeControls.ScrollContent,
        typePreferredHeight: Float,
        sourceBounds: HullModSidebarBounds,
        modRowCount: Int,
        designRowCount: Int,
        rowHeight: Float,
        rowGap: Float,
        designContentWidth: Float?,
        search: UIComponentAPI,
        listMode: UIComponentAPI,
        sourceTabs: UIComponentAPI,
        groupGrid: NumberedGroupGrid,
        groupCellWidth: Float,
        widestGroupDigit: Float
    ) {
        // Returns before any computation or logging when the setting is off.
        if (!RefitSettings.dumpUiDiagnostics) return

        // Preferred content heights come from row count, row height and gap, and the mod and
        // design lists share the same row metrics.
        val modHeight = SidebarLayout.rowsHeight(
            count = modRowCount,
            rowHeight = rowHeight,
            gap = rowGap
        )
        val designHeight = SidebarLayout.rowsHeight(
            count = designRowCount,
            rowHeight = rowHeight,
            gap = rowGap
        )
        // Both source lists are measured against this one viewport height.
        val sourceHeight = sourceBounds.sourceHeight

        // The source region height is height minus sourceRegionTop, and its ratio is that over
        // height; height 600 with top 450 gives 150 and 0.25. A zero height makes the ratio NaN or
        // infinite instead of throwing.
        RFDebugLog.event(
            category = "hullmod_sidebar",
            event = "layout",
            fields = linkedMapOf(
                "sidebarViewportWidth" to width,
                "sidebarViewportHeight" to height,
                "sourceRegion" to linkedMapOf(
                    "top" to sourceBounds.sourceRegionTop,
                    "height" to (height - sourceBounds.sourceRegionTop),
                    "ratio" to ((height - sourceBounds.sourceRegionTop) / height),
                    "minimumRatio" to LayoutDefinitions.hullModSourceRegionMinHeightRatio,
                    "typeHeight" to sourceBounds.typeHeight
                ),
                "edgeToEdge" to edgeToEdge,
                "nativeLeadingInset" to LayoutDefinitions.nativeControlHorizontalInset,
                "fixedControlWidth" to fixedWidth,
                "itemGroups" to linkedMapOf(
                    "columns" to groupGrid.columns,
                    "singleRow" to (groupGrid.columns == 10),
                    "gridWidth" to groupGrid.width,
                    "cellWidth" to groupCellWidth,
                    "cellHeight" to groupGrid.cellSize,
                    "widestDigitWidth" to widestGroupDigit
                ),
                "visibleControlRight" to (LayoutDefinitions.nativeControlHorizontalInset + fixedWidth),
                "typeControlWidth" to typeControlWidth,
                "reservedScrollableWidth" to (width - contentWidth),
                "type" to typeContent.describeGeometry(typePreferredHeight),
                "modSource" to linkedMapOf<String, Any?>(
                    "viewportWidth" to width,
                    "contentWidth" to if (modHeight > sourceHeight + 0.5f) {
                        // Scrolling counts only when content exceeds the viewport by more than
                        // 0.5, so 200.4 over 200 stays unscrolled; when it does count, the width
                        // narrows to SidebarLayout.contentWidth.
                        SidebarLayout.contentWidth(width)
                    } else {
                        // Without scrolling, the mod list is reported at full viewport width,
                        // whereas the design list uses designContentWidth whenever it is given.
                        width
                    },
                    "viewportHeight" to sourceHeight,
                    "preferredContentHeight" to modHeight,
                    "scrollRequired" to (modHeight > sourceHeight + 0.5f)
                ),
                "designSource" to linkedMapOf<String, Any?>(
                    "viewportWidth" to width,
                    "contentWidth" to (designContentWidth ?: width),
                    "viewportHeight" to sourceHeight,
                    "preferredContentHeight" to designHeight,
                    "scrollRequired" to (designHeight > sourceHeight + 0.5f)
                ),
                "search" to search.diagnosticBounds(),
                "listMode" to listMode.diagnosticBounds(),
                "sourceTabs" to sourceTabs.diagnosticBounds()
            )
        )
    }

    /**
     * The type list's scrollRequired reflects whether a scroller exists rather than a height
     * comparison like the source lists.
     */
    private fun NativeControls.ScrollContent.describeGeometry(
        preferredHeight: Float
    ): Map<String, Any?> = linkedMapOf(
        "viewportWidth" to viewportWidth,
        "contentWidth" to contentWidth,
        "viewportHeight" to viewportHeight,
        "preferredContentHeight" to preferredHeight,
        "scrollRequired" to (scroller != null)
    )

    /**
     * Gives the same x, y, w, h map as ComponentDiagnostics.bounds, without the parent class.
     */
    private fun UIComponentAPI.diagnosticBounds(): Map<String, Float> =
        ComponentDiagnostics.bounds(this)
}
