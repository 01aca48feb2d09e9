/*
 * Styles LunaLib tree rows and controls by fitting and vertically centering their labels, reducing
 * selection counts to a three-level highlight, and repainting an element's background, border and
 * text color from that highlight plus its hover and enabled state. bind paints once and then
 * repaints on hover enter and exit, while refresh repaints with the element's live hover flag
 * after selection changes. When UI diagnostics are enabled, the last style applied to each element
 * is remembered so only changes are logged.
 */
package calvavo.ui.style

import com.fs.starfarer.api.ui.Alignment
import lunalib.lunaUI.elements.LunaElement
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.game.ui.GameAccess
import java.awt.Color
import java.util.WeakHashMap
import kotlin.math.abs

object LunaTreeStyle {
    enum class Highlight { NONE, PARTIAL, SELECTED }

    /**
     * Weak keys let entries disappear once an element is otherwise unreferenced; each value is the
     * signature last logged for that element.
     */
    private val diagnosticStyles = WeakHashMap<LunaElement, List<Any?>>()

    fun alignRow(element: LunaElement): LunaElement = element.apply { position.xAlignOffset = 0f }

    fun fittedText(
        element: LunaElement,
        requested: String,
        available: Float,
        textColor: Color,
        highlightColor: Color,
    ): String {
        // Text is added empty first so the element has a paragraph to measure with; if there is
        // still none, the requested text is returned unapplied.
        element.addText("", textColor, highlightColor, emptyList())
        val paragraph = element.paragraph ?: return requested
        val text = fit(requested, available) { paragraph.computeTextWidth(it) }
        element.changeText(text, emptyList())
        paragraph.alignment = Alignment.LMID
        return text
    }

    fun centerSourceLabel(element: LunaElement) {
        val paragraph = element.paragraph ?: return
        val labelHeight = paragraph.computeTextHeight(paragraph.text)
        val labelPosition = paragraph.position
        val delta = sourceLabelCenterDelta(
            rowTop = element.position.y + element.height,
            rowHeight = element.height,
            labelTop = labelPosition.y + labelPosition.height,
            labelHeight = labelHeight,
        )
        // The position API exposes no getter for the Y align offset, so it is read reflectively.
        if (abs(delta) > 0.1f) {
            labelPosition.setYAlignOffset(GameAccess.invoke(labelPosition, "getYAlignOffset") as Float + delta)
        }
    }

    fun sourceLabelCenterDelta(
        rowTop: Float,
        rowHeight: Float,
        labelTop: Float,
        labelHeight: Float,
    ): Float {
        // Returns 0, meaning no shift, when either height is not positive or the label is at least
        // as tall as the row.
        if (rowHeight <= 0f || labelHeight <= 0f || labelHeight >= rowHeight) return 0f
        // With rowTop 100, rowHeight 30 and labelHeight 10, targetTop is 90, so a label whose top
        // sits at 95 gets a delta of -5.
        val targetTop = rowTop - (rowHeight - labelHeight) / 2f
        return targetTop - labelTop
    }

    // Shortens the text code point by code point until it fits with a trailing ellipsis.
    fun fit(text: String, available: Float, measure: (String) -> Float): String {
        if (measure(text) <= available) return text
        val ellipsis = "..."
        // When even the bare ellipsis is too wide, nothing can be shown and an empty string is
        // returned.
        if (measure(ellipsis) > available) return ""
        var end = text.length
        // Stepping back by code points keeps surrogate pairs whole; if end reaches 0 the result is
        // the bare ellipsis, already known to fit.
        while (end > 0 && measure(text.substring(0, end) + ellipsis) > available) {
            end = text.offsetByCodePoints(end, -1)
        }
        return text.substring(0, end) + ellipsis
    }

    /**
     * Selection wins over partial when both are set.
     */
    fun highlight(selected: Boolean, partial: Boolean = false): Highlight =
        when {
            selected -> Highlight.SELECTED
            partial -> Highlight.PARTIAL
            else -> Highlight.NONE
        }

    /**
     * SELECTED needs every item of a non-empty group, so 3 of 5 gives PARTIAL and 0 of 0 gives
     * NONE.
     */
    fun group(selectedCount: Int, totalCount: Int): Highlight =
        when {
            totalCount > 0 && selectedCount == totalCount -> Highlight.SELECTED
            selectedCount > 0 -> Highlight.PARTIAL
            else -> Highlight.NONE
        }

    fun bind(element: LunaElement, current: () -> Highlight) {
        bind(element, { true }, current)
    }

    /**
     * The lambdas run again on every hover event, so colors follow the current selection and
     * enabled state without rebinding.
     */
    fun bind(element: LunaElement, enabled: () -> Boolean, current: () -> Highlight) {
        apply(element, current(), hovered = false, enabled = enabled())
        element.onHover { apply(element, current(), hovered = true, enabled = enabled()) }
        element.onHoverExit { apply(element, current(), hovered = false, enabled = enabled()) }
    }

    fun refresh(element: LunaElement, current: () -> Highlight) {
        refresh(element, { true }, current)
    }

    fun refresh(element: LunaElement, enabled: () -> Boolean, current: () -> Highlight) {
        apply(element, current(), hovered = element.isHovering, enabled = enabled())
    }

    fun nativeBorder(colors: ControlColors, highlight: Highlight, hovered: Boolean): Color {
        // A partial highlight borrows the hovered border while not hovered; once hovered it is
        // styled like an unselected hovered control.
        val state =
            if (highlight == Highlight.PARTIAL && !hovered) ControlVisualStyle.State.HOVERED
            else ControlVisualStyle.state(
                selected = highlight == Highlight.SELECTED,
                hovered = hovered,
            )
        val base = ControlVisualStyle.emphasis(ControlVisualStyle.State.SELECTED)
        // The configured tint is scaled by this state's emphasis relative to the selected state's,
        // so a selected border gets the full tint and other states proportionally less.
        val tint = ColorDefinitions.ratio("control.nativeBorderTint") *
            ControlVisualStyle.emphasis(state) / base
        return ControlVisualStyle.mix(colors.background, colors.base, tint)

    }

    private fun apply(
        element: LunaElement,
        highlight: Highlight,
        hovered: Boolean,
        enabled: Boolean = true,
    ) {
        val selected = highlight == Highlight.SELECTED
        val state = ControlVisualStyle.state(selected, hovered, enabled)
        val accent = UiPalette.accent()
        // Native button colors apply only to the vanilla color style on enabled elements; disabled
        // elements always use the accent-based styles.
        val nativeColors =
            if (RefitSettings.colorStyle == UiColorStyle.VANILLA && enabled) UiPalette.button(accent) else null

        // Render flags and full alphas are set on every repaint so background and border show
        // regardless of earlier settings.
        element.enableTransparency = true
        element.renderBackground = true
        element.renderBorder = true
        element.backgroundAlpha = 1f
        element.borderAlpha = 1f
        element.backgroundColor =
            if (nativeColors != null) {
                // Hovered and partial rows share the plain button background; only a selected row
                // under hover is mixed a quarter of the way toward the bright color.
                when {
                    selected && hovered -> ControlVisualStyle.mix(
                        nativeColors.background,
                        nativeColors.bright,
                        0.25f,
                    )
                    selected -> nativeColors.background
                    hovered || highlight == Highlight.PARTIAL -> nativeColors.background
                    else -> UiPalette.surface()
                }
            } else if (highlight == Highlight.PARTIAL) {
                // Partial rows tint the state background toward the accent by the configured
                // partial ratio.
                ControlVisualStyle.mix(
                    ControlVisualStyle.background(accent, state),
                    accent,
                    ColorDefinitions.ratio("control.partialTint"),
                )
            } else {
                ControlVisualStyle.background(accent, state)
            }
        element.borderColor =
            if (nativeColors != null) nativeBorder(nativeColors, highlight, hovered)
            else ControlVisualStyle.border(accent, state)
        element.paragraph?.color = when {
            nativeColors != null && selected -> nativeColors.bright
            else -> ControlVisualStyle.text(accent, state)
        }
        if (RefitSettings.dumpUiDiagnostics) {
            // Logs the applied style only when it differs from the last one logged for this element.
            runCatching {
                // Failures while building or logging the snapshot are swallowed by runCatching, so
                // styling completes either way. The signature holds the same values as the logged
                // properties, so comparing lists detects any visible change.
                val signature = listOf<Any?>(
                    enabled,
                    selected,
                    hovered,
                    element.backgroundColor.rgb,
                    element.borderColor.rgb,
                    element.backgroundAlpha,
                    element.borderAlpha,
                    element.paragraph?.color?.rgb,
                    element.paragraph?.opacity,
                )
                if (diagnosticStyles[element] != signature) {
                    diagnosticStyles[element] = signature
                    val properties = arrayOf<Pair<String, Any?>>(
                        "enabled" to enabled,
                        "selected" to selected,
                        "hovered" to hovered,
                        "backgroundColor" to element.backgroundColor.rgb,
                        "borderColor" to element.borderColor.rgb,
                        "backgroundAlpha" to element.backgroundAlpha,
                        "borderAlpha" to element.borderAlpha,
                        "titleColor" to element.paragraph?.color?.rgb,
                        "titleOpacity" to element.paragraph?.opacity,
                    )
                    RFDebugLog.diagnostic(
                        "ui_control",
                        null,
                        RFDebugLog.lifecycle(element, "luna-control"),
                        "style",
                        "luna_style",
                        "success",
                        "availability_snapshot",
                        mapOf(*properties),
                    )
                }
            }
        } else {
            // Dropping the entry means that once diagnostics are re-enabled, this element's next
            // style is logged even if unchanged.
            diagnosticStyles.remove(element)
        }
    }
}
