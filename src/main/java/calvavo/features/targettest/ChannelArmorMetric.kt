/*
 * Reads the armor value from a channel set, as a Double selector.
 */
package calvavo.features.targettest

internal object ChannelArmorMetric : (TargetTestChannels) -> Double {
    override fun invoke(c: TargetTestChannels): Double = c.armor
}
