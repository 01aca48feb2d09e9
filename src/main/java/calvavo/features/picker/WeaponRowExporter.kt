/*
 * Flattens one weapon picker row into a map of strings, numbers, nulls and nested lists, so it can
 * be serialized or logged without the row's own types. The object is the function itself: invoke
 * forwards to a private extension that reads the row's spec and upgrade.
 */
package calvavo.features.picker

import calvavo.features.details.WeaponInformationContent
import calvavo.features.details.WeaponUpgradeRules

private object WeaponRowExporter : (WeaponDecorations.WeaponRow) -> Map<String, Any?> {

    override fun invoke(row: WeaponDecorations.WeaponRow): Map<String, Any?> = row.export()

    private fun WeaponDecorations.WeaponRow.export(): Map<String, Any?> = mapOf(
        "id" to spec.weaponId,
        "mode" to upgrade.mode.name,
        "marker" to WeaponInformationContent.marker(upgrade, extraMechanisms),
        "advantageDirections" to WeaponUpgradeRules.advantageDirections(upgrade).map { it.name },
        "opReference" to upgrade.opChange?.reference,
        "opCandidate" to upgrade.opChange?.candidate,
        "costs" to upgrade.costs.map {
            mapOf(
                "metric" to it.metric.name,
                "reference" to it.reference,
                "candidate" to it.candidate
            )
        },
        "unknownCosts" to upgrade.unknownCosts.map { it.name },
        "inapplicableMetrics" to upgrade.inapplicable.map { it.name },
        "improvements" to upgrade.improvements.map {
            mapOf(
                "metric" to it.metric.name,
                "reference" to it.reference,
                "candidate" to it.candidate
            )
        }
    )
}
