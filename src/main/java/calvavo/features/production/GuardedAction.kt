/*
 * Runs the wrapped action only if the context accepts input at the moment it is invoked.
 */
package calvavo.features.production

import calvavo.api.ui.UiContentPreparation

internal class GuardedAction(
    private val context: UiContentPreparation,
    private val action: () -> Unit
) : () -> Unit {
    override fun invoke() {
        if (context.acceptsInput()) action()
    }
}
