/*
 * Reports whether the held preparation's content is active, querying isContentActive at every
 * call.
 */
package calvavo.features.targettest


import calvavo.api.ui.UiContentPreparation

internal class TargetTestControlContentActiveCheck(
    private val provider: UiContentPreparation,
) : Function0<Boolean> {
    override fun invoke(): Boolean = provider.isContentActive()
}
