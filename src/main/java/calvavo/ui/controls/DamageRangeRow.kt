/*
 * Builds a layout demand for one row of four damage-type toggles and a labelled range slider,
 * optionally followed by a grid of trailing checkbox cells, and then draws native controls into
 * the arranged cells. build assembles the node tree, and measure builds it and lays it out at a
 * given width. render reads each cell's bounds by key from that arranged demand and adds buttons,
 * a label paragraph and a RangeControl to the FilterRow's panel. The leaf keys created in build
 * ("damageIcons-i", "rangeLabel", "rangeSlider", "rangeContent") must match the keys render looks
 * up.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.Alignment
import com.fs.starfarer.api.ui.TooltipMakerAPI

import calvavo.api.ui.UiContentMode
import calvavo.api.ui.UiEdges
import calvavo.api.ui.UiNode
import calvavo.api.ui.UiNodeStyle
import calvavo.api.ui.UiNodes
import calvavo.api.ui.UiTreeDescription
import calvavo.api.ui.UiVisibility
import calvavo.game.ui.NativeControls
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.search.FilterSelection
import calvavo.search.PickerState
import calvavo.ui.layout.FilterGroupLayout
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.layout.UiGeometryCompilation
import calvavo.ui.layout.UiGeometryDemand
import calvavo.ui.style.DamageIcons
import calvavo.ui.style.Typography

/**
 * Builds and draws the row holding the damage toggles and the range control.
 */
object DamageRangeRow {
    /**
     * Returns a demand that is already measured and arranged at origin 0,0, so render can offset
     * cell bounds by the row's own position; trailing cells are left out and the icons are
     * included.
     */
    fun measure(width: Float, metrics: ResponsiveMetrics, rangeLabel: String): UiGeometryDemand {
        val damage = build(width, metrics, rangeLabel)
        damage.measure(width)
        damage.arrange(0f, 0f, damage.rect.width)
        return damage
    }

    fun build(
        width: Float,
        metrics: ResponsiveMetrics,
        rangeLabel: String,
        trailingLabels: List<String> = emptyList(),
        trailingVisibility: UiVisibility = UiVisibility.VISIBLE,
        includeDamageIcons: Boolean = true,
        trailingTrackCount: Int = 0,
        verticalInset: Float = LayoutDefinitions.pickerRangeVerticalPadding * metrics.scale
    ): UiGeometryDemand {
        // In aligned mode there must be at least one track left for the range after the trailing
        // labels take theirs; for example, 3 labels need 4 or more tracks.
        require(trailingTrackCount == 0 || trailingTrackCount > trailingLabels.size)
        val row = metrics.rowHeight
        val horizontal = LayoutDefinitions.pickerRangeHorizontalPadding * metrics.scale
        val gap = metrics.buttonGap
        val icon = DamageIcons.demand(metrics, width, row)
        val labelWidth = Typography.measure(rangeLabel, "button") + metrics.padding
        val children = mutableListOf<UiNode>()
        if (includeDamageIcons) {
            // maxHeight holds ceil(4 / columns) rows plus the gaps between them: with 2 columns,
            // (4 + 1) / 2 = 2 rows, giving 2 * cellHeight + gap; with 4 columns it is one row and
            // no gap.
            children += UiNodes.grid(
                key = "damageIcons",
                columns = icon.columns,
                children = List(4) { leaf("damageIcons-$it", icon.cellHeight) },
                style = UiNodeStyle(
                    preferredWidth = icon.width, maxWidth = icon.width,
                    maxHeight = icon.cellHeight *
                        ((4 + icon.columns - 1) / icon.columns) +
                        gap * (((4 + icon.columns - 1) / icon.columns) - 1), gap = gap
                )
            )
        }
        // The label is fixed at its measured text width plus padding, while the slider is at least
        // one row height wide and grows into the leftover width.
        val range = listOf(
            leaf(
                "rangeLabel",
                row,
                UiNodeStyle(preferredWidth = labelWidth, maxWidth = labelWidth)
            ),
            leaf("rangeSlider", row, UiNodeStyle(minWidth = row, grow = 1f))
        )
        // flexGrow 1 lets the padded range block absorb whatever row width the icons and a
        // fixed-width trailing grid leave over.
        children += UiNodes.padding(
            "range.horizontalPadding",
            UiNodes.row("range.fields", range, UiNodeStyle(gap = gap)),
            UiEdges(left = horizontal, right = horizontal),
            UiNodeStyle(grow = 1f)
        )
        // Aligned mode drops the children built above; the root holds only the range content and
        // the trailing grid. Each one's grow equals its track count, and its minimum covers its
        // inner gaps. With 5 tracks and 2 labels, the range grows by 3 and the grid by 2, so the
        // tracks are meant to come out the same width.
        if (trailingTrackCount > 0 && trailingVisibility != UiVisibility.COLLAPSED) {
            // Aligned tracks and damage icons cannot share a row; asking for both throws
            // IllegalStateException.
            if (includeDamageIcons) error("aligned_range_requires_separate_damage")
            val remaining = trailingTrackCount - trailingLabels.size
            val rangeContent = leaf(
                "rangeContent", row,
                UiNodeStyle(
                    minWidth = (remaining - 1) * gap, preferredWidth = (remaining - 1) * gap,
                    grow = remaining.toFloat()
                )
            )
            val lower = UiNodes.grid(
                key = "rangeTrailing",
                columns = trailingLabels.size,
                children = trailingLabels.indices.map { leaf("rangeTrailing$it", row) },
                style = UiNodeStyle(
                    minWidth = (trailingLabels.size - 1) * gap,
                    preferredWidth = (trailingLabels.size - 1) * gap, maxHeight = row,
                    grow = trailingLabels.size.toFloat(), gap = gap
                ),
                visibility = trailingVisibility
            )
            return finish(metrics, verticalInset, listOf(rangeContent, lower))
        }
        // Without aligned tracks, the trailing grid is pinned to an exact width instead of
        // flexing.
        if (trailingLabels.isNotEmpty()) {
            // A collapsed grid skips text measurement and uses zero widths.
            val measured = if (trailingVisibility == UiVisibility.COLLAPSED) {
                List(trailingLabels.size) { 0f }
            } else {
                Typography.measureCheckboxButtons(trailingLabels, row)
            }
            // Widths are looked up with indexOf, so duplicate labels all use the measurement of
            // the first occurrence.
            val minimum = FilterGroupLayout.minimumWidth(trailingLabels, row) {
                measured[trailingLabels.indexOf(it)]
            }
            // Every cell takes the shared minimum; for example, 3 labels, a minimum of 60 and a
            // gap of 4 give 3 * 60 + 2 * 4 = 188.
            val requiredWidth = minimum * trailingLabels.size +
                gap * (trailingLabels.size - 1)
            children += UiNodes.grid(
                key = "rangeTrailing",
                columns = trailingLabels.size,
                children = trailingLabels.indices.map { leaf("rangeTrailing$it", row) },
                style = UiNodeStyle(
                    minWidth = requiredWidth, preferredWidth = requiredWidth, maxWidth = requiredWidth,
                    maxHeight = row, gap = gap
                ),
                visibility = trailingVisibility
            )
        }
        return finish(metrics, verticalInset, children)
    }

    fun render(
        side: FilterRow,
        bounds: LayoutRect,
        measured: UiGeometryDemand,
        metrics: ResponsiveMetrics,
        state: PickerState,
        rangeLabel: String,
        includeDamageIcons: Boolean = true,
        alignedRange: Boolean = false,
        changed: () -> Unit
    ) {
        // The order kinetic, high explosive, energy, fragmentation must match labels and the index
        // passed to DamageIcons.path and fallback.
        val icons = listOf(
            state.kineticDamage, state.heDamage, state.energyDamage, state.fragDamage
        )
        val labels = listOf(
            I18n.text("damage.kinetic"), I18n.text("damage.highExplosive"),
            I18n.text("weaponType.energy"), I18n.text("damage.fragmentation")
        )
        if (includeDamageIcons) {
            // Each click passes the whole group to FilterSelection.select together with the
            // clicked filter, and selectedByGame rereads isEnabled on every query instead of
            // capturing it.
            icons.forEachIndexed { index, filter ->
                val iconBounds = measured.bounds("damageIcons-$index", bounds.x, bounds.y)
                side.renderButton(
                    iconBounds, FilterRow.ButtonSpec(
                    labels[index], filter.isEnabled,
                    tooltip = I18n.text("damage.selectTooltip"),
                    iconPath = DamageIcons.path(index, metrics),
                    iconSize = iconBounds.height,
                    iconOnly = DamageIcons.enabled(metrics),
                    selectedState = { filter.isEnabled },
                    iconFallbackText = DamageIcons.fallback(index)
                )
                ) { FilterSelection.select(icons, filter) }
            }
        }
        // The "rangeContent" key exists only in a demand built with trailingTrackCount above zero,
        // so alignedRange must agree with how measured was built.
        val rangeBounds = if (alignedRange) {
            measured.bounds("rangeContent", bounds.x, bounds.y)
        } else {
            bounds
        }
        // The nested demand is rebuilt at the cell's width with zero vertical inset so the label
        // and slider fill the cell's height, and it is arranged at the origin and then offset by
        // rangeBounds below.
        val rangeMeasured = if (alignedRange) {
            build(
                rangeBounds.width, metrics, rangeLabel, includeDamageIcons = false,
                verticalInset = 0f
            ).also {
                it.measure(rangeBounds.width)
                it.arrange(0f, 0f, rangeBounds.width)
            }
        } else {
            measured
        }
        val labelBounds = rangeMeasured.bounds("rangeLabel", rangeBounds.x, rangeBounds.y)
        val rangeLabelElement = side.panel.createUIElement(
            labelBounds.width, labelBounds.height, false
        )
        // When the label is shortened to fit, the tooltip below shows the full text.
        val visibleLabel = Typography.fit(rangeLabel, labelBounds.width, "button")
        val paragraph = NativeControls.paragraph(
            rangeLabelElement, visibleLabel, "button"
        )
        paragraph.position.setSize(labelBounds.width, labelBounds.height)
        paragraph.alignment = Alignment.LMID
        if (visibleLabel != rangeLabel) {
            NativeControls.tooltip(
                rangeLabelElement, rangeLabelElement, rangeLabel, LayoutDefinitions.filterTooltipWidth,
                TooltipMakerAPI.TooltipLocation.ABOVE
            )
        }
        // The element's recorded height and size are set to the cell before it is added, and it is
        // placed at the label cell's top-left.
        rangeLabelElement.heightSoFar = labelBounds.height
        rangeLabelElement.position.setSize(labelBounds.width, labelBounds.height)
        side.panel.addUIElement(rangeLabelElement)
            .inTL(labelBounds.x, labelBounds.y)

        val rangeControlBounds = rangeMeasured.bounds("rangeSlider", rangeBounds.x, rangeBounds.y)
        // The ownership checks are passed as references to side's methods, so the control asks for
        // side's current state whenever it calls them; ownContent then registers the control with
        // side before its panel is sized and placed.
        val range = RangeControl(
            side.panel,
            rangeControlBounds.width,
            rangeControlBounds.height,
            state,
            numericLabelOnly = true,
            metrics = metrics,
            canInteract = side::treeQualified,
            contentActive = side::treeContentActive,
            horizontalInset = 0f,
            changed = changed
        )
        side.ownContent(range)
        range.panel.position.setSize(rangeControlBounds.width, rangeControlBounds.height)
        range.panel.position.inTL(rangeControlBounds.x, rangeControlBounds.y)
    }

    /**
     * Wraps the children in a row spaced by the button gap, with equal top and bottom inset; the
     * revision is always 0.
     */
    private fun finish(
        metrics: ResponsiveMetrics,
        verticalInset: Float,
        children: List<UiNode>
    ) = UiGeometryCompilation.demand(
        UiTreeDescription(
            revision = 0L,
            root = UiNodes.padding(
                "damageAndRange",
                UiNodes.row(
                    "damageAndRange.content", children,
                    UiNodeStyle(gap = metrics.buttonGap)
                ),
                UiEdges(top = verticalInset, bottom = verticalInset)
            )
        )
    )

    /**
     * Height is forced to a fixed value: preferred and max height replace any height in the given
     * style, and the semantic id reuses the key.
     */
    private fun leaf(key: String, height: Float, style: UiNodeStyle = UiNodeStyle()) =
        UiNodes.external(
            key = key, bindingId = key, contentRevision = 0L, mode = UiContentMode.PREPARED,
            style = style.copy(
                preferredHeight = height, maxHeight = height
            )
        )
}
