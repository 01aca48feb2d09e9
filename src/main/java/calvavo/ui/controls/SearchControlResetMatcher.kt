/*
 * Matches only the RESET action id and rejects every other id.
 */
package calvavo.ui.controls

import calvavo.ui.input.InputActionId

private object SearchControlResetMatcher : (InputActionId) -> Boolean {
    override fun invoke(id: InputActionId): Boolean = id == InputActionId.RESET
}
