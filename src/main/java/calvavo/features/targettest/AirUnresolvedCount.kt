/*
 * Reads the unresolved count from an air result, as a selector function.
 */
package calvavo.features.targettest

internal object AirUnresolvedCount : (TargetTestAirResult) -> Int {
    override fun invoke(it: TargetTestAirResult): Int = it.unresolved
}
