/*
 * Hands each row action to the deferred UI actions queue rather than calling it directly.
 */
package calvavo.features.hullmod

import calvavo.ui.input.DeferredUiActions

internal class HullModRowSubmit(
    private val deferredUiActions: DeferredUiActions,
) : (() -> Unit) -> Unit {

    override fun invoke(action: () -> Unit) {
        deferredUiActions.submit(action)
    }
}
