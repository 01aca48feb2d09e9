/*
 * Asks the preparation context, each time it is called, whether its content is currently active.
 */
package calvavo.features.production

import calvavo.api.ui.UiContentPreparation

private class ContentActiveCheck(private val context: UiContentPreparation) : () -> Boolean {
    override fun invoke(): Boolean = context.isContentActive()
}
