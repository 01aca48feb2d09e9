/*
 * Builds an action's tooltip by passing the current text and the binding's id to ActionKeyHints.
 */
package calvavo.ui.controls

import calvavo.ui.input.ActionKeyHints
import calvavo.ui.input.InputBinding

internal class ActionTooltip(
    private val current: () -> String,
    private val binding: InputBinding<*>,
) : () -> String {
    override fun invoke() = ActionKeyHints.tooltip(current(), binding.id)
}
