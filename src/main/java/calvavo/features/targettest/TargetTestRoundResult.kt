/*
 * The measured outcome of one round (one side) of a target test: the damage in the firing window
 * and in the settling tail, timing, ammunition and the optional air-defence, accuracy, DPS, ledger
 * and mod-accounting details. TargetTestCombat.report builds it in this field order.
 */
package calvavo.features.targettest

internal data class TargetTestRoundResult(
    val weaponId: String,
    val window: TargetTestChannels,
    val tail: TargetTestChannels,
    val firingSeconds: Float,
    val settlingSeconds: Float,
    val usesAmmo: Boolean,
    val initialAmmo: Int,
    val endingAmmo: Int,
    val killSeconds: Float?,
    val tailTruncated: Boolean = false,
    val tailResiduals: Int = 0,
    val targetResets: Int = 0,
    val rejectedDamageValues: Long = 0,
    val air: TargetTestAirResult? = null,
    val accuracy: TargetTestAccuracy.Result? = null,
    val dpsSeries: List<TargetTestDpsSeries.Point> = emptyList(),
    val ledger: TargetTestDamageLedger.Summary? = null,
    /** Null when the rejected amount is unknown. */
    val rejectedWindowDamage: Double? = 0.0,
    val unexplainedHullDamage: Double = 0.0,
    val unknownDamageCoverage: Boolean = false,
    val modAccounting: List<TargetTestAccountingRules.Record> = emptyList()
) {
    val ammoConsumed: Int get() = initialAmmo - endingAmmo

    /** Window damage per firing second; null when nothing was fired. */
    val windowDps: Double? get() = if (firingSeconds > 0f) window.damage / firingSeconds else null

    /** Measured window DPS as a percentage of the theoretical DPS; null when either is unknown. */
    fun attainment(theory: Double?): Double? =
        windowDps?.let { measured -> theory?.takeIf { it > 0.0 }?.let { measured / it * 100.0 } }
}
