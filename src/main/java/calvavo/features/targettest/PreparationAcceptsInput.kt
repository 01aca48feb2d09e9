/*
 * Asks the content preparation on each call whether it currently accepts input.
 */
package calvavo.features.targettest

import calvavo.api.ui.UiContentPreparation

internal class PreparationAcceptsInput(
    private val preparation: UiContentPreparation
) : () -> Boolean {
    override fun invoke(): Boolean = preparation.acceptsInput()
}
