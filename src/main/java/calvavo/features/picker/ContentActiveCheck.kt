/*
 * Turns a UiContentPreparation into a predicate that asks isContentActive again on every call.
 */
package calvavo.features.picker

import calvavo.api.ui.UiContentPreparation

private class ContentActiveCheck(private val receiver: UiContentPreparation) : () -> Boolean {

    override fun invoke(): Boolean {
        return receiver.isContentActive()
    }
}
