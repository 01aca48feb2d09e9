/*
 * Builds one text row of the target test settings form inside the given rectangle. The key selects
 * the localized text, and heading plus level select its style. When the key matches a custom
 * parameter, the label, parameter and width limit go into the dialog's currentValues list, and the
 * label shows that parameter's value with a value tooltip. Two short keys also get a tooltip with
 * their longer text.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import calvavo.api.ui.UiContentPreparation
import calvavo.game.ui.NativeControls
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.style.Typography
import calvavo.ui.style.UiPalette

internal class TargetTestSection(
    private val heading: Boolean,
    private val key: String,
    private val level: Int,
    private val dialog: TargetTestRefitDialog
) : (CustomPanelAPI, LayoutRect, UiContentPreparation) -> Unit {
    override fun invoke(form: CustomPanelAPI, rect: LayoutRect, preparation: UiContentPreparation) {
        val text = form.createUIElement(rect.width, rect.height, false)
        val label = if (heading) {
            if (level == 1) NativeControls.heading(text, I18n.text(key))
            else if (level == 2) NativeControls.paragraph(text, I18n.text(key), "reportHeading", UiPalette.reportLabel())
            else NativeControls.paragraph(text, I18n.text(key), color = UiPalette.reportValue())
        } else NativeControls.paragraph(text, I18n.text(key), color = UiPalette.reportNote())
        // Labels keyed by a custom parameter show its current value, fitted to the width.
        val parameter = TargetTestCustomParameter.values().firstOrNull { it.key == key }
        if (parameter != null) {
            val inset = LayoutDefinitions.nativeControlHorizontalInset
            // Subtracts the inset from both sides and keeps the limit positive; for example, a
            // 10-wide rect with an 8 inset gives 1 instead of -6.
            val maxWidth = (rect.width - inset * 2f).coerceAtLeast(1f)
            dialog.currentValues += Triple(label, parameter, maxWidth)
            // Text wider than maxWidth is cut with a trailing "..." using widths measured by this
            // same label.
            label.setText(Typography.fitMeasured(dialog.currentValueText(parameter), maxWidth, "...", LabelWidthProvider(label)))
            label.autoSizeToWidth(maxWidth)
            // The tooltip is twice the row width, capped at 440, and it attaches to the whole
            // element when the label is not a component.
            NativeControls.tooltip(label as? UIComponentAPI ?: text, text, Math.min(rect.width * 2f, 440f), TooltipMakerAPI.TooltipLocation.ABOVE, ParameterTooltipAction(dialog, parameter))
        }
        val detail = when (key) {
            "targetTest.settings.armorShort" -> "targetTest.settings.armor"
            "targetTest.settings.efficiencyShort" -> "targetTest.settings.efficiency"
            else -> null
        }
        if (detail != null) NativeControls.tooltip(label as? UIComponentAPI ?: text, text, I18n.text(detail), 320f, TooltipMakerAPI.TooltipLocation.ABOVE)
        form.addUIElement(text).inTL(rect.x, rect.y)
    }
}
