/*
 * Builds a search key command from an action id, but only when the invocation carries a key;
 * otherwise it yields null.
 */
package calvavo.ui.controls

import calvavo.ui.input.ActionInvocation
import calvavo.ui.input.InputActionId

private object SearchControlKeyCommandFactory : (InputActionId, ActionInvocation) -> SearchKeyCommand? {
    override fun invoke(id: InputActionId, invocation: ActionInvocation): SearchKeyCommand? =
        invocation.key?.let { SearchKeyCommand(id, it) }
}
