/*
 * Maps a round result to its tail channels, as a selector function.
 */
package calvavo.features.targettest

internal object ResultTailChannels : (TargetTestRoundResult) -> TargetTestChannels {
    override fun invoke(it: TargetTestRoundResult): TargetTestChannels = it.tail
}
