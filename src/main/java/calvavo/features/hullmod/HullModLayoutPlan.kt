/*
 * Computes where the hull mod dialog's sidebar and table go, and how large the dialog is, by
 * compiling the "hullmod" panel schema against the screen. The public measure step sets a margin
 * and a target height. It then tries compilePlan twice with different sidebar minimums and turns
 * the compiled slots into a HullModLayoutPlan. emptyMessageBounds is used separately, once a plan
 * and a parent rectangle exist.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.geometry.LayoutRect
import calvavo.ui.layout.ConfiguredPanelLayout
import calvavo.ui.layout.LayoutConfigNode
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.LayoutSchemaRegistry
import calvavo.ui.layout.NumberedGroupLayout
import calvavo.ui.layout.PanelRootPlan
import calvavo.ui.layout.PanelSlotSize
import calvavo.ui.layout.PickerMeasureContext
import calvavo.ui.layout.PickerSlot
import calvavo.ui.layout.ResponsiveMetrics

/**
 * Result of measure: the dialog size, the two compiled slot rectangles, and the margin used to
 * size them.
 */
data class HullModLayoutPlan(
    val dialogWidth: Float,
    val dialogHeight: Float,
    val sidebarBounds: LayoutRect,
    val tableBounds: LayoutRect,
    val margin: Float,
) {
    /** Resizes the dialog and its panels to this plan and places the table (ResizeSidebarLayout). */
    fun applyTo(
        dialog: UIPanelAPI,
        table: UIPanelAPI,
        newTableWidth: Float,
        expandedHeight: Float,
        oldTableWidth: Float,
        oldTableHeight: Float,
    ) = ResizeSidebarLayout(this, dialog, table, newTableWidth, expandedHeight, oldTableWidth, oldTableHeight)()

    companion object {
        /**
         * Places a heading-high message box inside the table, in coordinates relative to parent. Y
         * is the distance from parent's top edge down to table's top edge, plus one row height.
         * Width is the table width less padding on both sides, never below 1; for example, a width
         * of 15 with padding 10 gives 1.
         */
        fun emptyMessageBounds(table: LayoutRect, parent: LayoutRect, metrics: ResponsiveMetrics): LayoutRect =
            LayoutRect(
                table.x - parent.x + metrics.padding,
                parent.y + parent.height - table.y - table.height + metrics.rowHeight,
                (table.width - metrics.padding * 2f).coerceAtLeast(1f),
                LayoutDefinitions.sectionHeadingHeight,
            )

        /**
         * Returns null without calling onFailure when the table would be 1 or less high, or when
         * no "hullmod" schema is registered. onFailure runs only when both compile attempts fail,
         * and it receives only the last failure.
         */
        fun measure(
            context: PickerMeasureContext,
            sidebarLeftInset: Float,
            tableRightInset: Float,
            tableTopInset: Float,
            minimumTableContentWidth: Float,
            maximumHeight: Boolean,
            onFailure: (ConfiguredPanelLayout.Failure) -> Unit = {},
        ): HullModLayoutPlan? {
            val metrics = context.metrics
            val margin = maxOf(LayoutDefinitions.hullModDialogSafeMargin, metrics.padding)
            // Height is the viewport's measured height, capped so that a margin stays free above
            // and below on the screen.
            val targetHeight = minOf(
                context.viewport(0f, 0f, 0f, maximumHeight).measure(),
                (context.screenHeight - margin * 2f).coerceAtLeast(1f),
            )
            val tableHeight = targetHeight - tableTopInset - LayoutDefinitions.pickerContentBottomPadding * metrics.scale
            if (tableHeight <= 1f) return null
            val root = (LayoutSchemaRegistry.panel("hullmod") ?: return null)
            // Only the ALTSTYLE preset uses the native inset; every other preset reserves a
            // scrollbar gutter plus a content inset.
            val sidebarChrome = if (LayoutDefinitions.activeLayoutPreset.equals("ALTSTYLE", ignoreCase = true)) LayoutDefinitions.nativeControlHorizontalInset
                else LayoutDefinitions.sidebarScrollbarGutter + LayoutDefinitions.sidebarScrollContentInset
            // Each compile attempt overwrites this value, so after two failures it holds the
            // second attempt's failure.
            var lastFailure: ConfiguredPanelLayout.Failure? = null
            // Retry with a row-height sidebar minimum when the preferred group width does not fit.
            val plan = compilePlan(
                root, sidebarLeftInset, tableTopInset, context, margin, tableRightInset, tableHeight,
                sidebarChrome, minimumTableContentWidth, metrics, NumberedGroupLayout.preferredWidth(metrics),
            ) { lastFailure = it } ?: compilePlan(
                root, sidebarLeftInset, tableTopInset, context, margin, tableRightInset, tableHeight,
                sidebarChrome, minimumTableContentWidth, metrics, metrics.rowHeight,
            ) { lastFailure = it } ?: run {
                lastFailure?.let(onFailure)
                return null
            }
            val sidebar = plan.get(PickerSlot.HULLMOD_SIDEBAR)
            val table = plan.get(PickerSlot.HULLMOD_TABLE)
            // Width runs to whichever slot's right edge is further out, plus the right inset; for
            // example, a sidebar ending at 210 and a table ending at 720 with inset 16 give 736.
            return HullModLayoutPlan(
                maxOf(sidebar.x + sidebar.width, table.x + table.width) + tableRightInset,
                targetHeight, sidebar, table, margin,
            )
        }

        /**
         * The available area starts at the sidebar and top insets. Its width is the screen less
         * both margins and both horizontal insets. The sidebar's minimum is its chrome plus the
         * given content minimum, and the table's is its content minimum plus 1. Only the table's
         * preferred width is scaled by layoutScale.
         */
        private fun compilePlan(
            root: LayoutConfigNode,
            sidebarLeftInset: Float,
            tableTopInset: Float,
            context: PickerMeasureContext,
            margin: Float,
            tableRightInset: Float,
            tableHeight: Float,
            sidebarChrome: Float,
            minimumTableContentWidth: Float,
            metrics: ResponsiveMetrics,
            sidebarContentMinimum: Float,
            onFailure: (ConfiguredPanelLayout.Failure) -> Unit,
        ): PanelRootPlan? = ConfiguredPanelLayout.tryCompile(
            root,
            LayoutRect(sidebarLeftInset, tableTopInset, context.screenWidth - margin * 2f - sidebarLeftInset - tableRightInset, tableHeight),
            mapOf(
                PickerSlot.HULLMOD_SIDEBAR to PanelSlotSize(sidebarChrome + sidebarContentMinimum),
                PickerSlot.HULLMOD_TABLE to PanelSlotSize(minimumTableContentWidth + 1f),
            ),
            mapOf(
                "layout.gutter" to metrics.gutter,
                "hullmod.sidebar.preferredWidth" to LayoutDefinitions.hullModSidebarPreferredWidth,
                "hullmod.sidebar.minWidth" to LayoutDefinitions.hullModSidebarMinWidth,
                "hullmod.sidebar.maxWidth" to LayoutDefinitions.hullModSidebarMaxWidth,
                "hullmod.table.preferredWidth" to LayoutDefinitions.hullModListPreferredWidth * metrics.layoutScale,
                "hullmod.table.minWidth" to LayoutDefinitions.hullModListMinWidth,
                "hullmod.table.maxWidth" to LayoutDefinitions.hullModListMaxWidth,
                "hullmod.table.grow" to LayoutDefinitions.hullModListGrowWeight,
            ),
            onFailure = onFailure,
        )
    }
}
