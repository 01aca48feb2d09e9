/*
 * Exposes the preparation context's acceptsInput check as a Boolean provider.
 */
package calvavo.features.picker

import calvavo.api.ui.UiContentPreparation

class SortAcceptsInput(val context: UiContentPreparation) : () -> Boolean {
    override fun invoke(): Boolean = context.acceptsInput()
}
