/*
 * Places a group of filter buttons, one per label, into precomputed cells. render and mount draw
 * through a FilterRow, while mountLuna builds LunaLib elements, each in its own holder panel.
 * mount and forEachCell first run validate, which requires as many cells as labels and positive,
 * finite sizes, or all-zero sizes when a section is collapsed. Every click calls choose with the
 * button's index, so callers map that index back to their option.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI
import lunalib.lunaUI.elements.LunaElement
import calvavo.api.ui.UiVisibility
import calvavo.geometry.LayoutRect
import calvavo.ui.layout.CatalogLayout

object FilterGroupControl {
    fun render(
        controls: FilterRow,
        grid: List<LayoutRect>,
        specs: List<FilterRow.ButtonSpec>,
        updateKey: () -> Any?,
        choose: (Int) -> Unit,
    ) {
        // render checks only the counts, not the geometry, and gives every spec the same updateKey
        // through a copy.
        require(grid.size == specs.size) { "filter_group_cell_mismatch" }
        grid.forEachIndexed { index, bounds ->
            controls.renderButton(bounds, specs[index].copy(updateKey = updateKey)) { choose(index) }
        }
    }

    fun mountLuna(
        parent: CustomPanelAPI,
        cells: List<LayoutRect>,
        labels: List<String>,
        bind: (Int, LunaElement) -> Unit,
        submit: (() -> Unit) -> Unit,
        choose: (Int) -> Unit,
        create: (TooltipMakerAPI, Int, LayoutRect, String) -> LunaElement = { holder, _, cell, label ->
            SourceTreeRow.create(holder, cell.width, cell.height, label).also(LunaElement::centerText)
        },
        clickSound: Boolean = false,
        canInteract: () -> Boolean = { true },
    ) {
        forEachCell(cells, labels) { index, cell, label ->
            val holder = parent.createUIElement(cell.width, cell.height, false)
            val button = create(holder, index, cell, label)
            // bind receives each element before input is attached, indexed like labels, so callers
            // can keep a reference per option.
            bind(index, button)
            SourceTreeRow.bindInput(
                button,
                cell.height,
                submit = submit,
                select = { choose(index) },
                clickSound = clickSound,
                canInteract = canInteract,
            )
            // The holder is placed at the cell's top-left corner inside parent.
            parent.addUIElement(holder).inTL(cell.x, cell.y)
        }
    }

    fun forEachCell(
        cells: List<LayoutRect>,
        labels: List<String>,
        consume: (Int, LayoutRect, String) -> Unit,
    ) {
        // Validate the cells through a bare section with an empty area and no title.
        validate(CatalogLayout.FilterSection(LayoutRect(0f, 0f, 0f, 0f), null, cells), labels)
        // Loops over labels rather than cells, which is sound because validate has already
        // required equal sizes. Each cell is passed as a copy, so consume cannot change the
        // caller's entries.
        labels.forEachIndexed { index, label ->
            consume(index, cells[index].copy(), label)
        }
    }

    fun validate(section: CatalogLayout.FilterSection, labels: List<String>) {
        require(
            labels.isNotEmpty() &&
            section.buttons.size == labels.size,
        ) { "filter_group_cell_mismatch" }
        // A collapsed section skips the finiteness check but must carry only zero-size rects. A
        // 0×0 rect passes here, while the same rect in a visible section fails the later check.
        if (section.visibility == UiVisibility.COLLAPSED) {
            require(section.buttons.all { it.width == 0f && it.height == 0f }) {
                "filter_collapsed_geometry_not_zero"
            }
            return
        }
        require(
            section.buttons.all {
                // NaN or infinite coordinates fail isFinite, and a zero or negative width or
                // height fails the size test.
                it.x.isFinite() && it.y.isFinite() &&
                    it.width.isFinite() && it.height.isFinite() &&
                    it.width > 0f && it.height > 0f
            },
        ) { "filter_group_cell_invalid" }
    }

    fun mount(
        controls: FilterRow,
        section: CatalogLayout.FilterSection,
        id: String,
        title: String?,
        labels: List<String>,
        selected: (Int) -> Boolean,
        choose: (Int) -> Unit,
        enabled: (() -> Boolean)? = null,
        tooltip: String = "",
        nativeFilterStyle: Boolean = true,
        updateKey: (() -> Any?)? = null,
    ) {
        validate(section, labels)
        // Validation still runs for hidden sections, but only VISIBLE ones draw anything.
        if (section.visibility != UiVisibility.VISIBLE) return
        // A title rect requires a title string, while a title string with no rect is ignored.
        section.title?.let { bounds ->
            require(title != null) { "filter_group_title_missing" }
            FilterGroupHeading.mount(
                controls.panel,
                bounds,
                title,
                section.sectionHeading,
            )
        }
        labels.forEachIndexed { index, label ->
            val rect = section.buttons[index]
            // selected is read once for the initial state and again through selectedView, so the
            // button can refresh later. All buttons share the same id, tooltip and enabled check.
            controls.renderButton(
                rect,
                FilterRow.ButtonSpec(
                    label,
                    selected(index),
                    tooltip = tooltip,
                    nativeFilterStyle = nativeFilterStyle,
                    selectedState = { selected(index) },
                    selectionGroup = id,
                    enabledState = enabled,
                    updateKey = updateKey,
                ),
            ) { choose(index) }
        }
    }
}
