/*
 * Adapts a DeferredUiActions receiver to a plain function type so it can be passed wherever a
 * submit callback is expected.
 */
package calvavo.features.hullmod

import calvavo.ui.input.DeferredUiActions

/** Forwards actions to [DeferredUiActions.submit]. */
internal class SubmitModeAction(
    private val receiver: DeferredUiActions,
) : (() -> Unit) -> Unit {
    override fun invoke(action: () -> Unit) = receiver.submit(action)
}
