/*
 * A no-op close handler that takes an action invocation and ignores it.
 */
package calvavo.ui.controls

import calvavo.ui.input.ActionInvocation

internal object IgnoreCloseAction : (ActionInvocation) -> Unit { override fun invoke(invocation: ActionInvocation) = Unit }
