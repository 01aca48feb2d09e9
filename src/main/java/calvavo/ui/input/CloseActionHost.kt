/*
 * Sends close keys and element requests through a modal-scope input session. Accepted activations
 * are queued on DeferredUiActions and run only when advance is called. Cancelling closes the
 * session and clears the queue and the callback, so any later calls do nothing.
 */
package calvavo.ui.input

import com.fs.starfarer.api.input.InputEventAPI
import calvavo.diagnostics.ui.InputSessionDiagnostics

/** Routes close input through a modal input session to the host's close request. */
class CloseActionHost(available: () -> Boolean, requestClose: () -> Unit) : CancellableUiInput {
    private var actions: DeferredUiActions? = DeferredUiActions(available)
    private var request: (() -> Unit)? = requestClose
    /**
     * The queued block reads request when it runs, so a cancel that happens first prevents the
     * close.
     */
    private val session = InputSession<Unit>({ submission ->
        actions?.submit { submission.execute { request?.invoke(); true } }
    }, InputSessionDiagnostics.observer("modal"), available)
    private val scope = session.scope(InputScope.MODAL)

    /** Close binding of the modal scope. */
    val binding = session.register(InputActionId.CLOSE, scope, command = {})

    init {
        session.foreground(scope)
    }

    fun processInput(events: List<InputEventAPI>) {
        // Consume key events that the session handled.
        for (event in events) {
            val key = KeyInput.read(event) ?: continue
            // Only events the session handled are consumed, so other events pass on.
            if (session.dispatch(key, ActionInvocation(ActionOrigin.KEYBOARD, key = key))) event.consume()
        }
    }

    fun request() = binding.trigger(ActionInvocation(ActionOrigin.ELEMENT))

    fun advance(amount: Float) {
        actions?.advance(amount)
    }

    fun pauseInput() {
        // Drops queued closes but keeps the session open.
        actions?.discardPending()
    }

    override fun cancelInput() {
        session.close()
        actions?.cancelInput()
        actions = null
        request = null
    }
}
