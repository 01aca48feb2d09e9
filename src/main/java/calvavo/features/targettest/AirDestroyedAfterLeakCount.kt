/*
 * Reads destroyedAfterLeak from an air result, as a selector function.
 */
package calvavo.features.targettest

internal object AirDestroyedAfterLeakCount : (TargetTestAirResult) -> Int {
    override fun invoke(r: TargetTestAirResult): Int = r.destroyedAfterLeak
}
