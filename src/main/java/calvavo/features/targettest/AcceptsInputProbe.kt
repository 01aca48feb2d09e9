/*
 * Asks the content preparation, at each call, whether its content currently accepts input.
 */
package calvavo.features.targettest

import calvavo.api.ui.UiContentPreparation

internal class AcceptsInputProbe(private val preparation: UiContentPreparation) : () -> Boolean {
    override fun invoke(): Boolean = preparation.acceptsInput()
}
