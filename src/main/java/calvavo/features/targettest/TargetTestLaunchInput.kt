/*
 * Routes the LAB action, from a key press or a click, into the launch gate. A submitted intent
 * enqueues its context together with a check that is run later, at commit time. That check asks
 * whether the captured key is still enabled, or passes when no key was captured. Cancelling closes
 * the session and resets the gate.
 */
package calvavo.features.targettest

import calvavo.ui.input.ActionInvocation
import calvavo.ui.input.ActionOrigin
import calvavo.ui.input.CancellableUiInput
import calvavo.ui.input.InputActionId
import calvavo.ui.input.InputActions
import calvavo.ui.input.InputScope
import calvavo.ui.input.InputSession
import calvavo.ui.input.KeyInput

internal class TargetTestLaunchInput(
    private val gate: TargetTestLaunchGate,
    context: () -> Any?,
    available: () -> Boolean
) : CancellableUiInput {
    private val session = InputSession<Intent>({ submission ->
        submission.take()?.let { gate.enqueue(it.context) { it.key?.let(InputActions::keyEnabled) ?: true } }
    }, available = available)
    private val scope = session.scope(InputScope.PANEL)
    private val action = session.register(
        InputActionId.LAB, scope,
        // An intent is formed only while a context exists.
        allowed = { gate.canEnqueue && context() != null },
        command = { invocation -> Intent(checkNotNull(context()), invocation.key?.code) }
    )

    init {
        session.foreground(scope)
    }

    fun key(input: KeyInput): Boolean =
        session.dispatch(input, ActionInvocation(ActionOrigin.KEYBOARD, key = input))

    fun click(): Boolean = action.trigger(ActionInvocation(ActionOrigin.ELEMENT))

    /**
     * The gate is reset as well, so a pending or finished launch does not block the next session.
     */
    override fun cancelInput() {
        session.close()
        gate.reset()
    }

    internal data class Intent(val context: Any, val key: Int?)
}
