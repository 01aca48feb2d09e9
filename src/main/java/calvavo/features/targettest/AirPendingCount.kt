/*
 * Reads the pending count from an air result, as a selector function.
 */
package calvavo.features.targettest

internal object AirPendingCount : (TargetTestAirResult) -> Int {
    override fun invoke(it: TargetTestAirResult): Int = it.pending
}
