/*
 * Asks the preparation context, on every call, whether it currently accepts input.
 */
package calvavo.features.production

import calvavo.api.ui.UiContentPreparation

private class InputAcceptCheck(private val context: UiContentPreparation) : () -> Boolean {
    override fun invoke(): Boolean = context.acceptsInput()
}
