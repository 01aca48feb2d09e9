/*
 * Forwards a submitted action only while input is accepted, and wraps it so input is checked again
 * when it runs.
 */
package calvavo.features.production

import calvavo.api.ui.UiContentPreparation

internal class GuardedSubmit(
    private val context: UiContentPreparation,
    private val submit: (() -> Unit) -> Unit
) : (() -> Unit) -> Unit {
    override fun invoke(action: () -> Unit) {
        if (context.acceptsInput()) submit(GuardedAction(context, action))
    }
}
