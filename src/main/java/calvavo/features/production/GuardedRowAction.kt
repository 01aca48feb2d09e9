/*
 * Runs the wrapped action only while the preparation context accepts input; otherwise the call
 * does nothing.
 */
package calvavo.features.production

import calvavo.api.ui.UiContentPreparation

internal class GuardedRowAction(
    private val context: UiContentPreparation,
    private val action: () -> Unit
) : () -> Unit {
    override fun invoke() {
        if (context.acceptsInput()) action()
    }
}
