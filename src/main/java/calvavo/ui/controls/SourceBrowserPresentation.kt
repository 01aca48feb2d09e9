/*
 * Builds the localized text and wiring for a source-filter summary row. Selected labels become
 * tooltip and caption strings. The row's highlight is tied to a shared selection group, and a
 * Caption redraws the row text only when it changes. summaryRow creates the row, binds its
 * highlight and input, and returns the Caption, so callers call sync after the labels change.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.TooltipMakerAPI
import lunalib.lunaUI.elements.LunaElement
import calvavo.localization.I18n
import calvavo.ui.style.LunaTreeStyle

internal object SourceBrowserPresentation {
    /**
     * An empty list joins to an empty string, so ifEmpty shows the "all" text in its place.
     */
    fun selectionTooltip(mods: List<String>, designs: List<String>): String =
        "${I18n.text("hullmods.modSource")}: ${mods.joinToString().ifEmpty { I18n.text("source.all") }}\n" +
            "${I18n.text("hullmods.designSource")}: ${designs.joinToString().ifEmpty { I18n.text("source.all") }}\n" +
            I18n.text("source.clearSelectionHint")

    fun summary(labels: List<String>): String {
        // For example, ["A"] shows "A", and three labels show the selectedCount text with count
        // "3".
        val selection = when {
            labels.isEmpty() -> I18n.text("source.all")
            labels.size == 1 -> labels.single()
            else -> I18n.text("source.selectedCount", "count" to labels.size.toString())
        }
        return I18n.text("source.current", "selection" to selection)
    }

    fun bind(
        row: LunaElement,
        group: SelectionVisualGroup<LunaTreeStyle.Highlight>,
        highlight: () -> LunaTreeStyle.Highlight
    ): AutoCloseable {
        LunaTreeStyle.bind(row, highlight)
        // The group callback repaints with the value the group passes in, not by calling highlight
        // again.
        return group.add(highlight) { value -> LunaTreeStyle.refresh(row) { value } }
    }

    fun summaryRow(
        content: TooltipMakerAPI,
        width: Float,
        height: Float,
        labels: () -> List<String>,
        tooltip: () -> String,
        group: SelectionVisualGroup<LunaTreeStyle.Highlight>,
        submit: (() -> Unit) -> Unit,
        clear: () -> Unit,
        canInteract: () -> Boolean = { true }
    ): Caption {
        val row = SourceTreeRow.create(content, width, height, summary(labels()), currentTooltip = tooltip)
        bind(row, group) {
            // The row is highlighted whenever at least one label is selected.
            LunaTreeStyle.highlight(labels().isNotEmpty())
        }
        SourceTreeRow.bindInput(
            row,
            height,
            submit = submit,
            select = {
                if (labels().isNotEmpty()) clear()
            },
            canInteract = canInteract
        )
        return Caption(row, width, text = { summary(labels()) })
    }

    class Caption internal constructor(
        val row: LunaElement,
        private val width: Float,
        private val text: () -> String
    ) {
        /**
         * Holds the text built when the Caption was made, so the first sync changes the row only
         * if the labels changed since then.
         */
        private var applied = text()

        fun sync() {
            val next = text()
            // Skips updateText when the text is unchanged, so repeated syncs cost only a string
            // comparison.
            if (next != applied) {
                SourceTreeRow.updateText(row, next, width)
                applied = next
            }
        }
    }
}
