/*
 * Reads the observed count from an air result, as a selector function.
 */
package calvavo.features.targettest

internal object AirObservedCount : (TargetTestAirResult) -> Int {
    override fun invoke(it: TargetTestAirResult): Int = it.observed
}
