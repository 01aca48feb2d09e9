/*
 * Wraps a content preparation as a no-argument check of whether it accepts input.
 */
package calvavo.features.targettest

import calvavo.api.ui.UiContentPreparation

internal class TargetTestAcceptsInput(
    private val preparation: UiContentPreparation,
) : () -> Boolean {
    override fun invoke() = preparation.acceptsInput()
}
