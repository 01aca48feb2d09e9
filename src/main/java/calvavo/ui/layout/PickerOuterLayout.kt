/*
 * Builds the picker's outer layout plan. The result-flow slots are stacked as a column tree, sized
 * from measured heights, and placed below the result header top. That tree is solved either by a
 * budgeted compilation or by a plain bounds measurement. The solved child rects are shifted into
 * dialog coordinates and joined by the toolbar bounds, an optional rail column and a full-width
 * detail overlay. The viewport's content bottom both stretches the results column and ends the
 * rail.
 */
package calvavo.ui.layout

import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription
import calvavo.geometry.LayoutRect

internal object PickerOuterLayout {
    fun compile(
        context: PickerMeasureContext,
        spec: PickerLayoutSpec,
        chrome: PickerChromeGeometry,
        toolbar: PickerToolbarGeometry,
        left: Float,
        bodyTop: Float,
        nativeReservedHeight: Float,
        headerHeight: Float,
        flowGap: Float,
        fixedHeight: Float?,
        outerInsets: Float,
        maximum: Boolean
    ): PickerLayoutPlan {
        val resultX = left + chrome.resultsX
        // The flow gap is added only when some native height is reserved, so a zero reservation
        // adds no gap.
        val resultTop = spec.resultHeaderTop(
            bodyTop, nativeReservedHeight, nativeReservedHeight.takeIf { it > 0f }?.let { flowGap } ?: 0f
        )
        val viewport = context.viewport(
            outerInsets, resultTop, bodyTop, maximum
        ).let { it.arrange(it.measure()) }
        val heights = mapOf(
            PickerSlot.FIXED_FILTERS to fixedHeight,
            PickerSlot.RESULT_HEADER to headerHeight
        )
        val children = spec.resultFlowSlots.map { slot ->
            val height = when (slot) {
                // A null fixedHeight throws when FIXED_FILTERS is in the flow; any other slot
                // without an entry gets 0, so the result list grows only through flexGrow.
                PickerSlot.FIXED_FILTERS -> requireNotNull(heights[slot]) {
                    "Fixed filters require measured height"
                }
                else -> heights[slot] ?: 0f
            }
            UiNodes.external(
                key = "picker.results.${slot.name}",
                bindingId = "picker.results.${slot.name}",
                0L,
                mode = UiContentMode.PREPARED,
                style = UiNodeStyle(
                    preferredHeight = height.coerceAtLeast(0f),
                    grow = if (slot == PickerSlot.RESULT_LIST) 1f else 0f
                )
            )
        }
        // The natural height is the sum of the preferred heights plus one gap between each pair,
        // so heights 40, 24 and 0 with gap 8 give 64 + 16 = 80; an empty flow gives 0, not a
        // negative gap.
        val naturalHeight = children.sumOf {
            it.style.preferredHeight.toDouble()
        }.toFloat() + flowGap * (children.size - 1).coerceAtLeast(0)
        // The column is never shorter than the space down to the viewport's content bottom, which
        // leaves the flexible list the remainder.
        val compiledHeight = maxOf(
            naturalHeight,
            (viewport.contentBottom - resultTop).coerceAtLeast(0f)
        )
        val results = UiTreeDescription(
            0L,
            root = UiNodes.column(
                key = "picker.results",
                children = children,
                style = UiNodeStyle(gap = flowGap)
            )
        )
        // The budgeted compile runs only with positive width and height; otherwise guarded stays
        // null and measureBounds supplies the rects.
        val guarded = if (chrome.resultsWidth > 0f && compiledHeight > 0f) {
            UiGeometryCompilation.compile(
                results,
                UiBudget(0f, 0f, chrome.resultsWidth, compiledHeight)
            )
        } else {
            null
        }
        val plan = guarded?.plan ?: UiGeometryCompilation.measureBounds(
            results, chrome.resultsWidth, compiledHeight
        )
        val slotRects = buildMap {
            put(PickerSlot.TOOLBAR, toolbar.bounds.copy())
            spec.resultFlowSlots.forEach { slot ->
                val rect = checkNotNull(plan.boundsInRoot("picker.results.${slot.name}"))
                put(
                    slot,
                    LayoutRect(resultX + rect.x, resultTop + rect.y, rect.width, rect.height)
                )
            }
            val rx = chrome.railX
            if (rx != null && PickerSlot.RAIL in spec.slots) {
                // The rail starts at the toolbar's first results row if one is given, otherwise
                // one flow gap below the search row.
                val top = toolbar.firstResultsRowTop
                    ?: toolbar.row(PickerSlot.SEARCH_ROW).let { it.y + it.height + flowGap }
                put(
                    PickerSlot.RAIL,
                    LayoutRect(
                        left + rx,
                        top,
                        chrome.railWidth ?: 1f,
                        (viewport.contentBottom - top).coerceAtLeast(0f)
                    )
                )
            }
            // The overlay spans the full chrome width from y 0 down to the content bottom.
            put(
                PickerSlot.DETAIL_OVERLAY,
                LayoutRect(left, 0f, chrome.fullWidth, viewport.contentBottom)
            )
        }
        return PickerLayoutPlan(
            chrome = chrome,
            slotBounds = slotRects.mapValues { it.value.copy() },
            dialogHeight = viewport.dialogHeight,
            contentBottom = viewport.contentBottom
        ).also { it.retainResultGeometry(guarded) }
    }
}
