/*
 * Builds localized text for a target-test comparison report from a confirmed plan, holding the
 * draft, optional result, report page choice, notes flag, geometry and an observe callback. The
 * conditions line picks air or refit phrasing from plan flags, and the details getter tracks which
 * report page is shown.
 */
package calvavo.features.targettest

import calvavo.localization.I18n

internal class TargetTestReportRenderer(
    private val draft: TargetTestComparison,
    private val result: TargetTestComparisonResult?,
    private val reportPage: TargetTestRefitDialog.ReportCommand,
    private val showNotes: Boolean,
    private val reportGeometry: List<Map<String, Any>>,
    private val observe: (String, Map<String, Any>) -> Unit,
) {
    private fun conditionsText(plan: TargetTestSelection.Confirmed): String =
        if (plan.profile.airDefense && plan.settings.airCountMode) {
            val scale = if (plan.profile.wing != null) {
                // With a wing, the count depends only on saturation: 2 when saturated, otherwise
                // 1.
                I18n.text("targetTest.air.wingScale", "count" to if (plan.settings.saturation) 2 else 1)
            } else if (plan.settings.saturation) {
                // Without a wing, saturation reports the wave count instead of the threat count.
                I18n.text("targetTest.custom.waveScale", "count" to plan.settings.waveCount)
            } else {
                I18n.text("targetTest.air.count", "count" to plan.settings.threatCount)
            }
            I18n.text(
                "targetTest.air.conditions",
                "target" to if (plan.profile == TargetTestProfile.SUSTAINED) I18n.text(plan.target.labelKey) else plan.profile.displayName(),
                "distance" to plan.distance.toInt(),
                "scale" to scale,
            )
        } else {
            I18n.text(
                "targetTest.refit.conditions",
                "target" to if (plan.profile == TargetTestProfile.SUSTAINED) I18n.text(plan.target.labelKey) else plan.profile.displayName(),
                "distance" to plan.distance.toInt(),
                "seconds" to plan.samples[0].firingSeconds.toInt(),
            )
        }

    /**
     * True only for the DETAILS page.
     */
    private val showDamageDetails: Boolean get() = reportPage == TargetTestRefitDialog.ReportCommand.DETAILS

    companion object
}
