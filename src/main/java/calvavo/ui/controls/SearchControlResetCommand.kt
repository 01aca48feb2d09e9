/*
 * Maps any invocation to a keyless RESET command, ignoring whatever the invocation carries.
 */
package calvavo.ui.controls

import calvavo.ui.input.ActionInvocation
import calvavo.ui.input.InputActionId

private object SearchControlResetCommand : (ActionInvocation) -> SearchKeyCommand {
    override fun invoke(invocation: ActionInvocation): SearchKeyCommand =
        SearchKeyCommand(InputActionId.RESET)
}
