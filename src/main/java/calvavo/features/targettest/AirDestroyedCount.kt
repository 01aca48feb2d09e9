/*
 * Reads the destroyed count from an air result, as a selector function.
 */
package calvavo.features.targettest

internal object AirDestroyedCount : (TargetTestAirResult) -> Int {
    override fun invoke(it: TargetTestAirResult): Int = it.destroyed
}
