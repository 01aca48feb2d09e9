/*
 * Reads the shield value from a channel set, as a Double selector.
 */
package calvavo.features.targettest

internal object ChannelShieldMetric : (TargetTestChannels) -> Double {
    override fun invoke(c: TargetTestChannels): Double = c.shield
}
