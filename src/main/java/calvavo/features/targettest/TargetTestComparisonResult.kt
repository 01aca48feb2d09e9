/*
 * Pairs a confirmed plan with its round results, requiring one round per sample in the same weapon
 * order.
 */
package calvavo.features.targettest

internal data class TargetTestComparisonResult(
    val plan: TargetTestSelection.Confirmed,
    val rounds: List<TargetTestRoundResult>,
) {
    init {
        require(rounds.size == plan.samples.size && rounds.map { it.weaponId } == plan.samples.map { it.weaponId })
    }
}
