/*
 * Polls the content preparation for whether its content is active, fresh on every call.
 */
package calvavo.features.targettest

import calvavo.api.ui.UiContentPreparation

internal class ContentActiveProbe(private val preparation: UiContentPreparation) : () -> Boolean {
    override fun invoke(): Boolean = preparation.isContentActive()
}
