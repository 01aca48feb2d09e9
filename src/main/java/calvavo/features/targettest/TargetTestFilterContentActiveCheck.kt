/*
 * Reports whether the given preparation's content is active, asking isContentActive anew on each
 * call.
 */
package calvavo.features.targettest


import calvavo.api.ui.UiContentPreparation

internal class TargetTestFilterContentActiveCheck(
    private val provider: UiContentPreparation,
) : Function0<Boolean> {
    override fun invoke(): Boolean = provider.isContentActive()
}
