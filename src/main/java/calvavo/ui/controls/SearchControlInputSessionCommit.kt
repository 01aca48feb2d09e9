/*
 * Applies a key command as an edit on the control and always reports it as handled.
 */
package calvavo.ui.controls

internal class SearchControlInputSessionCommit(private val control: SearchControl) : (SearchKeyCommand) -> Boolean {
    override fun invoke(command: SearchKeyCommand): Boolean {
        val action = command.action
        // A command without a key throws IllegalStateException here, before any edit is made.
        val key = checkNotNull(command.key)
        control.applyEdit(action, key)
        return true
    }
}
