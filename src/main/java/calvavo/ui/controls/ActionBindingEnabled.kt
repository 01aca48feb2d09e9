/*
 * Combines three checks into one enabled test for an action button (FilterRow.renderActionButton).
 * Was a second ActionButtonEnabled; renamed so both classes compile.
 */
package calvavo.ui.controls

import calvavo.ui.input.ActionInvocation
import calvavo.ui.input.InputBinding

internal class ActionBindingEnabled(
    private val spec: FilterRow.ButtonSpec,
    private val binding: InputBinding<*>,
    private val invocation: ActionInvocation,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // A missing enabledState counts as allowing, and only an explicit false blocks.
        return spec.enabled &&
            spec.enabledState?.invoke() != false &&
            binding.enabled(invocation)
    }
}
