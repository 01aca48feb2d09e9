/*
 * Maps a round result to its window channels, as a selector function.
 */
package calvavo.features.targettest

internal object ResultWindowChannels : (TargetTestRoundResult) -> TargetTestChannels {
    override fun invoke(it: TargetTestRoundResult): TargetTestChannels = it.window
}
