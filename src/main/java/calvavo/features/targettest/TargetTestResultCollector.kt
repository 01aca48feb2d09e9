/*
 * Gathers round results one at a time in strict order, then pairs a copy of them with the
 * confirmed plan as a comparison result.
 */
package calvavo.features.targettest

internal class TargetTestResultCollector(private val roundCount: Int = 2) {
    private val rounds = mutableListOf<TargetTestRoundResult>()

    init {
        // Only one or two rounds are allowed; any other count throws IllegalArgumentException.
        require(roundCount in 1 until 3)
    }

    // Rounds must be reported in order and never beyond the configured count.
    fun cleaned(round: Int, result: TargetTestRoundResult) { if (round != rounds.size || round >= roundCount) error("comparison_round_order_changed"); rounds += result }
    fun complete(plan: TargetTestSelection.Confirmed) = TargetTestComparisonResult(plan, rounds.toList())
}
