/*
 * Reads the emp value from a channel set, as a Double selector.
 */
package calvavo.features.targettest

internal object ChannelEmpMetric : (TargetTestChannels) -> Double {
    override fun invoke(c: TargetTestChannels): Double = c.emp
}
