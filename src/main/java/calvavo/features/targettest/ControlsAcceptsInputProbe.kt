/*
 * Reads acceptsInput from the preparation on every call, so the answer follows its current state.
 */
package calvavo.features.targettest

import calvavo.api.ui.UiContentPreparation

internal class ControlsAcceptsInputProbe(private val preparation: UiContentPreparation) : () -> Boolean {
    override fun invoke(): Boolean = preparation.acceptsInput()
}
