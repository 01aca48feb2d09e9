/*
 * Draws hull-mod marks and item-group badges over the refit table on every overlay frame, and
 * writes diagnostic records about row-window narrowing, badge placement and native item theming.
 * Each call rebuilds the visible rows into the shared ref and renders the marks. It refreshes the
 * cached group sets only when the group revision moves, then draws one badge per visible row
 * inside the native table viewport. Refs that remember what was last logged gate the diagnostics,
 * so each record is written once per change rather than once per frame.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI

import java.awt.Color

import kotlin.jvm.internal.Ref

import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.features.picker.ItemGroupBadge
import calvavo.features.picker.OverlayContext
import calvavo.features.picker.VisibleRow
import calvavo.game.ui.NativeTableAdapter
import calvavo.game.ui.getBottom
import calvavo.game.ui.getHeight
import calvavo.game.ui.getLeft
import calvavo.game.ui.getRight
import calvavo.game.ui.getWidth
import calvavo.geometry.LayoutRect
import calvavo.geometry.RectGeometry
import calvavo.persistence.ItemGroupKind
import calvavo.persistence.ItemGroups
import calvavo.ui.layout.GameWindowLayout
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.style.NativeItemStyle
import calvavo.ui.style.UiPalette

// Mutable state is held in shared refs so the other overlay callbacks see the same values.
internal class HullModMarkRenderAction(
    private val visibleRows: Ref.ObjectRef<List<VisibleRow<HullModMarkOverlay.HullModRowVisual>>>,
    private val dialog: UIPanelAPI,
    private val table: UIPanelAPI,
    private val rowWindow: HullModMarkOverlay.RowWindow,
    private val reportedWindowMode: Ref.ObjectRef<Boolean?>,
    private val lifecycle: String,
    private val state: HullModState,
    private val groupRevision: Ref.LongRef,
    private val groupSets: Ref.ObjectRef<List<Set<String>>>,
    private val groupBadgeLoggedRevision: Ref.LongRef,
    private val themeRenderDumped: Ref.BooleanRef,
) : (OverlayContext, Float) -> Unit {
    /**
     * Runs once per frame with the overlay alpha multiplier. The visible rows must be refreshed
     * first: the marks, the badges and every diagnostic below read visibleRows.element, and other
     * callbacks sharing the ref see this frame's rows.
     */
    override fun invoke(context: OverlayContext, alpha: Float) {
        visibleRows.element = HullModMarkOverlay.visibleRows(dialog, table, rowWindow)
        // Logs only when the narrowed flag differs from the last one reported. The ref starts able
        // to hold null, so null then true logs, true then true is skipped, and true then false
        // logs a fallback.
        if (RefitSettings.dumpUiDiagnostics && reportedWindowMode.element != rowWindow.narrowed) {
            reportedWindowMode.element = rowWindow.narrowed
            RFDebugLog.diagnostic(
                feature = "hullmod_render_window",
                panel = "hullmod",
                lifecycle = lifecycle,
                target = "result_item",
                phase = "prepare",
                status = if (rowWindow.narrowed) "success" else "fallback",
                reason = if (rowWindow.narrowed) null else "uniform_geometry_unavailable",
                fields = mapOf(
                    "totalRows" to rowWindow.totalRows,
                    "candidateRows" to rowWindow.candidateRows,
                    "identityCheckFullScan" to true,
                    "certification" to "identity_change_live_geometry",
                ),
            )
        }
        // Marks are drawn before the badges, using the mouse position from the overlay context.
        HullModMarkOverlay.renderMarks(table, visibleRows.element, state, alpha, context.mouseX, context.mouseY)
        // Group membership is read from a cached snapshot. It is retaken only when the global
        // revision differs from the one stored here, so between group edits every frame reuses the
        // same sets.
        if (groupRevision.element != ItemGroups.revision) {
            groupSets.element = ItemGroupBadge.snapshot(ItemGroupKind.HULLMOD)
            groupRevision.element = ItemGroups.revision
        }
        // The native viewport and the screen-derived scale are recomputed every frame, so a resize
        // or scroll is picked up without extra state.
        val nativeViewport = NativeTableAdapter.viewport(table)
        val window = GameWindowLayout.resolve(Global.getSettings())
        val scale = ResponsiveMetrics.forScreen(window.width, window.height).scale
        // Converts edge coordinates into origin plus size. For example, left 100, bottom 50, right
        // 400 and top 350 give LayoutRect(100, 50, 300, 300).
        val viewport = LayoutRect(
            nativeViewport.left,
            nativeViewport.bottom,
            nativeViewport.right - nativeViewport.left,
            nativeViewport.top - nativeViewport.bottom,
        )
        // Every visible row is passed to the badge renderer with its memberships in the cached
        // group sets, plus the viewport used for clipping.
        visibleRows.element.forEach { row ->
            ItemGroupBadge.render(
                HullModMarkOverlay.badgeAnchor(row),
                viewport,
                ItemGroupBadge.memberships(row.value.id, groupSets.element),
                scale,
                alpha,
            )
        }
        // Fires once per group revision, and only when rows exist. The later call to first() would
        // throw on an empty list.
        if (RefitSettings.dumpUiDiagnostics &&
            groupBadgeLoggedRevision.element != groupRevision.element && visibleRows.element.isNotEmpty()
        ) {
            // Stores the revision before building the record, so a later frame with the same
            // revision skips this block.
            groupBadgeLoggedRevision.element = groupRevision.element
            // Pairs each row with its group ids and drops rows that belong to no group. The first
            // remaining pair becomes the logged sample.
            val grouped = visibleRows.element.mapNotNull { row ->
                val ids = ItemGroupBadge.memberships(row.value.id, groupSets.element)
                ids.takeIf { it.isNotEmpty() }?.let { row to it }
            }
            val sample = grouped.firstOrNull()
            val sampleAnchor = sample?.let { (row, _) -> HullModMarkOverlay.badgeAnchor(row) }
            // Badge bounds are computed only for the sample, sized by its membership count. With
            // no grouped row, both the badge and its visibility entry record absence.
            val badge = if (sample != null && sampleAnchor != null) {
                ItemGroupBadge.bounds(
                    sampleAnchor,
                    sample.second.size,
                    scale,
                )
            } else null
            val first = visibleRows.element.first()
            // The safe cast leaves the header-derived fields null when the header is not a UI
            // component.
            val header = NativeTableAdapter.header(table) as? UIComponentAPI
            RFDebugLog.diagnostic(
                feature = "item_group_badge",
                panel = "hullmod",
                lifecycle = lifecycle,
                target = "result_item",
                phase = "render",
                status = "success",
                fields = mapOf(
                    "revision" to groupRevision.element,
                    "groupedRows" to grouped.size,
                    "placement" to "row_top_right",
                    "geometrySource" to "native_button_bounds",
                    "viewportClipped" to true,
                    "table" to LayoutRect(
                        table.getLeft(),
                        table.getBottom(),
                        table.getWidth(),
                        table.getHeight(),
                    ).debugBounds(),
                    "viewport" to viewport.debugBounds(),
                    "header" to header?.let {
                        // Header bounds are logged in the same x, y, width, height form as the
                        // other rectangles.
                        LayoutRect(it.getLeft(), it.getBottom(), it.getWidth(), it.getHeight()).debugBounds()
                    },
                    "firstNativeButton" to first.value.itemBounds.debugBounds(),
                    "firstVisibleRow" to first.bounds.debugBounds(),
                    "headerRightDeltaFromViewport" to header?.let {
                        // A positive value means the header's right edge extends past the
                        // viewport's right edge.
                        it.getRight() - (viewport.x + viewport.width)
                    },
                    "headerRightDeltaFromRow" to header?.let {
                        // Compares the header's right edge with the first native row's right edge.
                        it.getRight() - (first.value.itemBounds.x + first.value.itemBounds.width)
                    },
                    "nativeRowRightDeltaFromViewport" to
                            first.value.itemBounds.let {
                                // A positive value means the first native row extends past the
                                // viewport on the right.
                                it.x + it.width - (viewport.x + viewport.width)
                            },
                    "sample" to sample?.let { (row, ids) ->
                        mapOf(
                            "id" to row.value.id,
                            "digits" to ids,
                            "native" to row.value.itemBounds.debugBounds(),
                            "visible" to row.bounds.debugBounds(),
                            "anchor" to sampleAnchor?.debugBounds(),
                            "badge" to badge?.debugBounds(),
                            "badgeVisible" to (badge != null && RectGeometry.overlaps(badge, viewport)),
                        )
                    },
                ),
            )
        }
        // This flag is set once and never cleared here, so the theme dump runs at most once for
        // this instance, on the first frame that has rows.
        if (!themeRenderDumped.element && visibleRows.element.isNotEmpty()) {
            themeRenderDumped.element = true
            // Logs the raw viewport edges rather than the converted rectangle used for the badges.
            val renderViewport = NativeTableAdapter.viewport(table)
            RFDebugLog.diagnostic(
                feature = "native_item_theme",
                panel = "hullmod",
                lifecycle = lifecycle,
                target = "result_item",
                phase = "render",
                status = "success",
                fields = linkedMapOf(
                    "colorStyle" to RefitSettings.colorStyle.name,
                    "themeEnabled" to UiPalette.themesNativeItems(),
                    "themeBorderRendered" to false,
                    "visibleRows" to visibleRows.element.size,
                    "stateCounts" to GroupingKeyer(visibleRows.element)
                        .eachCount().mapKeys { (state, _) -> state.name },
                    "enabledTokens" to tokenDump(NativeItemStyle.State.ENABLED),
                    "disabledTokens" to tokenDump(NativeItemStyle.State.DISABLED),
                    "unknownTokens" to tokenDump(NativeItemStyle.State.UNKNOWN),
                    "alphaMult" to alpha,
                    "viewport" to linkedMapOf(
                        "left" to renderViewport.left,
                        "bottom" to renderViewport.bottom,
                        "right" to renderViewport.right,
                        "top" to renderViewport.top,
                    ),
                ),
            )
            // A summary record always follows the render record, marking the end of the dump.
            RFDebugLog.diagnostic(
                feature = "native_item_theme",
                panel = "hullmod",
                lifecycle = lifecycle,
                target = "result_item",
                phase = "summary",
                status = "success",
            )
        }
    }

    /**
     * Flattens a rectangle into named fields for the log.
     */
    private fun LayoutRect.debugBounds(): Map<String, Float> =
        mapOf("x" to x, "y" to y, "width" to width, "height" to height)

    /**
     * Logs only the RGB channels; alpha is recorded separately through each token's alpha field.
     */
    private fun Color.debugRgb(): List<Int> = listOf(red, green, blue)

    /**
     * Builds an ordered map so the fields appear in the same order in every log record. A missing
     * colour becomes a null entry instead of being omitted.
     */
    private fun tokenDump(state: NativeItemStyle.State): LinkedHashMap<String, Any?> {
        val tokens = NativeItemStyle.tokens(false, state)
        return linkedMapOf(
            "neutralizerRgb" to tokens.neutralizer?.debugRgb(),
            "neutralizerAlpha" to tokens.neutralizerAlpha,
            "surfaceRgb" to tokens.surface?.debugRgb(),
            "surfaceAlpha" to tokens.surfaceAlpha,
            "borderRgb" to tokens.border?.debugRgb(),
            "borderAlpha" to tokens.borderAlpha,
        )
    }

}
