/*
 * Reads the hull value from a channel set, as a Double selector.
 */
package calvavo.features.targettest

internal object ChannelHullMetric : (TargetTestChannels) -> Double {
    override fun invoke(c: TargetTestChannels): Double = c.hull
}
