/*
 * Forwards each block of actions to DeferredUiActions.submit, so it can be passed around as a
 * plain function.
 */
package calvavo.features.hullmod

import calvavo.ui.input.DeferredUiActions

internal class DeferredSubmit(
    private val receiver: DeferredUiActions
) : ((() -> Unit)) -> Unit {
    override fun invoke(actions: () -> Unit) =
        receiver.submit(actions)
}
