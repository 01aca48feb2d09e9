/*
 * Builds the armor-curve part of a target test report: it reads the target's armor, computes point
 * series for weapons A and B against an armor floor, then adds a heading with hover hint, an axis
 * note and a chart. Afterwards it reports a summary through the constructor's observe callback.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.TooltipMakerAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import calvavo.game.ui.NativeControls
import calvavo.localization.I18n
import calvavo.ui.style.UiPalette

// Draws the armor-curve section of the target test report, with its heading, hint, axis note,
// chart and observation record. Members used here that are declared elsewhere in this class:
//   private fun theoryDefense(profile: TargetTestProfile, target: TargetTestTarget, settings: TargetTestSettings): Pair<Float?, Float?>
//   private fun reportHeading(tip: TooltipMakerAPI, text: String, padding: Float): LabelAPI
//   companion object
internal class TargetTestReportRenderer(
    private val observe: (String, Map<String, Any?>) -> Unit,
) {

    private fun renderArmorCurve(tip: TooltipMakerAPI, width: Float, raw: TargetTestTheory?, profile: TargetTestProfile, target: TargetTestTarget, settings: TargetTestSettings, height: Float = 260f) {
        val (armor, shield) = theoryDefense(profile, target, settings)
        // The section is skipped for air-defense profiles, for shielded targets, and when armor is
        // missing or not above zero.
        if (profile.airDefense || shield != null || armor == null || armor <= 0f) return
        // Out-of-range or unreadable settings fall back to the default floor.
        val minimumValid = runCatching { Global.getSettings().getFloat("minArmorFraction") }
            .getOrDefault(0.05f)
            .takeIf { it.isFinite() && it in 0f..1f }
        // For example, a setting of 1.5 fails the range check and gives 0.05.
        val armorFloor = minimumValid ?: 0.05f
        val aPoints = TargetTestArmorCurve.points(raw?.a, armor, armorFloor)
        val bPoints = TargetTestArmorCurve.points(raw?.b, armor, armorFloor)
        // One non-empty series is enough to draw the chart.
        if (aPoints.isEmpty() && bPoints.isEmpty()) return
        val header = reportHeading(tip, I18n.text("targetTest.armorCurve.title"), TargetTestSpacing.contentGap)
        // The hint is anchored to the heading when it is a UI component, or to the whole tooltip
        // otherwise, and is at most 540 wide.
        NativeControls.tooltip(header as? UIComponentAPI ?: tip, tip, I18n.text("targetTest.armorCurve.hint"), minOf(width, 540f), TooltipMakerAPI.TooltipLocation.ABOVE)
        NativeControls.paragraph(
            tip,
            I18n.text("targetTest.armorCurve.axes", "armor" to shown(armor.toDouble()), "floor" to shown(armorFloor.toDouble() * 100)),
            color = UiPalette.reportNote(),
        )
        val chart = TargetTestDpsChart(width, height, armor, armorFloor)
        chart.update(aPoints, bPoints, xMax = 100f, labelA = "A ${weaponName(raw?.a?.id)}", labelB = "B ${weaponName(raw?.b?.id)}")
        NativeControls.addMeasuredCustom(tip, chart.panel, TargetTestSpacing.contentGap)
        // Only the point counts are recorded, not the points themselves.
        observe("armor-curve", mapOf("armor" to armor, "minimumFraction" to armorFloor, "aPoints" to aPoints.size, "bPoints" to bPoints.size, "basis" to "armor-equivalent"))
    }

}
