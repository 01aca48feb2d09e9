/*
 * Reads the withdrawn count from an air result, as a selector function.
 */
package calvavo.features.targettest

internal object AirWithdrawnCount : (TargetTestAirResult) -> Int {
    override fun invoke(it: TargetTestAirResult): Int = it.withdrawn
}
