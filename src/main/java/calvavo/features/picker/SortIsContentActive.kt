/*
 * Exposes the context's isContentActive check as a Boolean provider, read on each call.
 */
package calvavo.features.picker

import calvavo.api.ui.UiContentPreparation

class SortIsContentActive(val context: UiContentPreparation) : () -> Boolean {
    override fun invoke(): Boolean = context.isContentActive()
}
