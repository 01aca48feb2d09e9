/*
 * Builds and drives the rows of a source tree list. create adds a Luna element, styles it, fits
 * its label to the control's text width, centers it and attaches a tooltip. updateText refits and
 * recenters the label of that same row. bindInput turns mouse presses into actions and hands them
 * to the caller's submit callback. expandWidth and isExpandHit define the left strip that toggles
 * expansion instead of selecting.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.ui.TooltipMakerAPI
import com.fs.starfarer.api.util.Misc
import lunalib.lunaExtensions.addLunaElement
import lunalib.lunaUI.elements.LunaElement
import calvavo.game.ui.NativeControls
import calvavo.game.ui.getLeft
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.style.ControlVisualStyle
import calvavo.ui.style.LunaTreeStyle
import calvavo.ui.style.Typography
import calvavo.ui.style.UiPalette

internal object SourceTreeRow {
    fun create(
        content: TooltipMakerAPI,
        width: Float,
        height: Float,
        text: String,
        tooltip: String = text,
        currentTooltip: (() -> String)? = null,
    ): LunaElement {
        val row = content.addLunaElement(width, height).let(LunaTreeStyle::alignRow)
        Typography.apply(row.innerElement, "tree")
        LunaTreeStyle.fittedText(
            element = row,
            requested = text,
            available = NativeControls.controlTextWidth(width),
            textColor = Misc.getTextColor(),
            highlightColor = ControlVisualStyle.text(UiPalette.accent(), ControlVisualStyle.State.SELECTED),
        )
        LunaTreeStyle.centerSourceLabel(row)
        // When currentTooltip is given, it is used in place of the fixed tooltip string, so the
        // shown text can change over time.
        NativeControls.tooltip(row, currentTooltip ?: { tooltip }, LayoutDefinitions.sourceTreeTooltipWidth, TooltipMakerAPI.TooltipLocation.ABOVE)
        return row
    }

    fun updateText(
        row: LunaElement,
        text: String,
        width: Float,
    ) {
        // The row must already have a paragraph label, as create gives it, because that label
        // measures the text width used for fitting.
        val label = row.paragraph ?: error("source_label_unavailable")
        row.changeText(
            LunaTreeStyle.fit(text, NativeControls.controlTextWidth(width), label::computeTextWidth),
            emptyList<String>(),
        )
        LunaTreeStyle.centerSourceLabel(row)
    }

    fun bindInput(
        row: LunaElement,
        rowHeight: Float,
        prefix: String = "",
        submit: (() -> Unit) -> Unit,
        select: (() -> Unit)? = null,
        expand: (() -> Unit)? = null,
        secondary: (() -> Unit)? = null,
        clickSound: Boolean = false,
        canInteract: () -> Boolean = { true },
    ) {
        // The hit strip is measured once here, so it does not follow later text changes; with no
        // label, rowHeight stands in for the prefix width.
        val expandWidth = if (expand == null) 0f else expandWidth(rowHeight, row.paragraph?.computeTextWidth(prefix) ?: rowHeight)
        row.onClick { input ->
            if (input.isConsumed || !canInteract()) return@onClick
            // A left click inside the prefix area toggles expansion instead of selecting.
            val action = when {
                // The x position is made relative to the row's inner left edge before testing
                // against the strip.
                input.isLMBDownEvent && expand != null && isExpandHit(input.x - row.innerElement.getLeft(), expandWidth) -> expand
                input.isLMBDownEvent -> select
                input.isRMBDownEvent -> secondary
                else -> null
            }
            if (action != null) {
                submit(action)
            }
            // Every left or right press is consumed, even with no action, so later handlers see it
            // as handled.
            if (input.isLMBDownEvent || input.isRMBDownEvent) {
                if (clickSound && action != null) {
                    row.playClickSound()
                }
                input.consume()
            }
        }
    }

    /**
     * The strip is never narrower than the row is tall: with rowHeight 20 and a prefix 5 wide, a
     * small inset still yields 20.
     */
    fun expandWidth(
        rowHeight: Float,
        prefixWidth: Float,
    ): Float = maxOf(rowHeight, prefixWidth + LayoutDefinitions.nativeControlHorizontalInset)

    /**
     * Both ends are inclusive, and a negative x, left of the inner edge, misses.
     */
    fun isExpandHit(
        localX: Float,
        width: Float,
    ): Boolean = localX in 0f..width
}
