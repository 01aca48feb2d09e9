/*
 * Builds the decorated weapon rows for the picker each time it is invoked: it walks the frame's
 * list entries, drops entries lacking a UI component or weapon spec, marks each as similar or not
 * from the similarity batch, and compares similar ones against the reference weapon's extracted
 * features. Two shared counters, extraction count and prepared rows, are written as side effects,
 * so callers should read them only after invoking.
 */
package calvavo.features.picker

import com.fs.starfarer.api.loading.WeaponSpecAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import kotlin.jvm.internal.Ref
import calvavo.features.details.AdvancedWeaponRules
import calvavo.features.details.WeaponSimilarity
import calvavo.features.details.WeaponUpgradeRules

internal class RowsSupplier(
    private val reference: WeaponSpecAPI?,
    private val upgradeExtractions: Ref.IntRef,
    private val frame: NativePicker.Frame,
    private val similarityBatch: WeaponSimilarity.Batch?,
    private val preparedCount: Ref.IntRef,
) : () -> List<WeaponDecorations.WeaponRow> {

    override fun invoke(): List<WeaponDecorations.WeaponRow> {
        // A null reference yields null features, which sends every row to OUTSIDE_SIMILAR and
        // leaves the extraction count at zero.
        val referenceFeatures = reference?.let(WeaponUpgradeRules::extract)
        // Counts feature extractions: one for the reference, one per similar candidate.
        upgradeExtractions.element = if (referenceFeatures == null) 0 else 1
        val rows = NativePicker.entries(frame.list, WeaponSpecAPI::class.java).mapNotNull { entry ->
            val item = entry.component as? UIComponentAPI ?: return@mapNotNull null
            val spec = entry.spec ?: return@mapNotNull null
            // A missing batch or an absent match both count as not similar.
            val similar = similarityBatch?.matches?.get(spec.weaponId)?.similar == true
            val upgrade = if (similar && referenceFeatures != null) {
                upgradeExtractions.element++
                WeaponUpgradeRules.preferred(
                    candidate = WeaponUpgradeRules.extract(spec),
                    reference = referenceFeatures,
                    inSimilarGroup = true,
                )
            } else {
                WeaponUpgradeRules.Result(WeaponUpgradeRules.Status.OUTSIDE_SIMILAR)
            }
            WeaponDecorations.WeaponRow(
                item = item,
                spec = spec,
                extraMechanisms = AdvancedWeaponRules.weaponExtraMechanisms(spec),
                similar = similar,
                upgrade = upgrade,
            )
        }
        preparedCount.element = rows.size
        return rows
    }
}
