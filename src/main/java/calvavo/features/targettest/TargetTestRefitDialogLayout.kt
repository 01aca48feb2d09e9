/*
 * Computes dialog rectangles by building a temporary UI node tree and running it through the
 * geometry compiler, then reading each node's bounds back by key. weaponSlots builds one column
 * per entry in clearWidths, each holding a header row (a title, plus a clear control when a width
 * is given) above a card. It then measures and arranges the grid at the given width. The read-back
 * pass rebuilds the same keys, so the two passes must stay in step.
 */
package calvavo.features.targettest

import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiNode
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription
import calvavo.geometry.LayoutRect
import calvavo.ui.layout.ContentBox
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.LayoutInsets
import calvavo.ui.layout.UiGeometryCompilation
import calvavo.ui.layout.UiGeometryDemand

internal data class TargetTestRefitDialogLayout(
    val frame: LayoutRect,
    val cells: Map<String, LayoutRect>,
) {
    companion object {
        /**
         * Removes the native control horizontal inset from both sides of width through ContentBox
         * and returns only the remaining content width, so the height argument does not affect the
         * result.
         */
        fun workspaceContentWidth(width: Float): Float = ContentBox.measure(
            width,
            1f,
            LayoutInsets(
                left = LayoutDefinitions.nativeControlHorizontalInset,
                right = LayoutDefinitions.nativeControlHorizontalInset,
            ),
        ).content.width

        fun weaponSlots(
            width: Float,
            headingHeight: Float,
            gap: Float,
            headerGap: Float,
            clearWidths: List<Float?>,
        ): TargetTestWeaponSlots {
            val slotCount = clearWidths.size
            // Two side-by-side columns are used only with exactly two slots and enough width for
            // the split width plus one gap. One or three slots always stack in a single column.
            val columns = if (
                width >= LayoutDefinitions.targetTestWeaponSplitWidth + gap &&
                slotCount == 2
            ) 2 else 1
            val columnNodes = clearWidths.mapIndexed { slot, clearWidth ->
                val base = "weapon-$slot"
                UiNodes.column(
                    base,
                    listOf(
                        UiNodes.row(
                            "$base-header",
                            buildList {
                                add(weaponSlotsControl("$base-title", headingHeight, UiNodeStyle(grow = 1f)))
                                // A null clear width leaves the header with the title alone, and
                                // the read-back below then reports clear as null for that slot.
                                clearWidth?.let {
                                    add(weaponSlotsControl(
                                        "$base-clear",
                                        headingHeight,
                                        UiNodeStyle(preferredWidth = it, minWidth = it),
                                    ))
                                }
                            },
                            UiNodeStyle(gap = headerGap),
                        ),
                        weaponSlotsControl("$base-card", TargetTestSpacing.catalogItemHeight),
                    ),
                )
            }
            val definition = UiNodes.grid(
                "selected-weapons",
                columns,
                columnNodes,
                UiNodeStyle(gap = gap),
            )
            val description = UiTreeDescription(0L, definition)
            val demand = UiGeometryCompilation.demand(description)
            // Measure must run before arrange, and both before any bounds lookup. Arranging from
            // (0, 0) means every rectangle is relative to that origin, not to the screen.
            demand.measure(width)
            demand.arrange(0f, 0f, demand.rect.width)
            val grid = demand.bounds("selected-weapons")
            // The keys here must match the ones used when building the tree, or the bounds lookups
            // would not find the nodes.
            val slots = clearWidths.mapIndexed { slot, clearWidth ->
                val base = "weapon-$slot"
                TargetTestWeaponSlot(
                    base,
                    bounds = demand.bounds(base),
                    title = demand.bounds("$base-title"),
                    clear = clearWidth?.let { demand.bounds("$base-clear") },
                    card = demand.bounds("$base-card"),
                )
            }
            return TargetTestWeaponSlots(bounds = grid, slots = slots)
        }

        private fun weaponSlotsControl(
            key: String,
            height: Float,
            style: UiNodeStyle = UiNodeStyle(),
        ): UiNode {
            val sized = style.copy(
                minHeight = height,
                preferredHeight = height,
            )
            // A zero height produces a plain spacer instead of an external content node.
            if (height == 0f) return UiNodes.spacer(key, sized)
            return UiNodes.external(
                key,
                key,
                0L,
                mode = UiContentMode.PREPARED,
                style = sized,
            )
        }
    }
}
