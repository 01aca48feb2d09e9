/*
 * Reads the packet count from an air result, as a selector function.
 */
package calvavo.features.targettest

internal object AirPacketsCount : (TargetTestAirResult) -> Int {
    override fun invoke(it: TargetTestAirResult): Int = it.packets
}
