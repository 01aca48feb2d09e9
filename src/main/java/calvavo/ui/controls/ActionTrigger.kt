/*
 * Fires the input binding with a fixed invocation, so that a click runs the bound action.
 */
package calvavo.ui.controls

import calvavo.ui.input.ActionInvocation
import calvavo.ui.input.InputBinding

internal class ActionTrigger(
    private val binding: InputBinding<*>,
    private val invocation: ActionInvocation,
) : () -> Unit {
    override fun invoke() {
        binding.trigger(invocation)
    }
}
