/*
 * Exposes the context's current input acceptance as a boolean supplier that is checked on each
 * call.
 */
package calvavo.features.production

import calvavo.api.ui.UiContentPreparation

internal class AcceptsInputCheck(private val context: UiContentPreparation) : () -> Boolean {
    override fun invoke() = context.acceptsInput()
}
