/*
 * Binds two diagnostic key actions, reload and toggle, to an input session on an observer scope
 * that is brought to the foreground at construction. processInput turns keyboard events into
 * dispatches and consumes the events the session accepts. Accepted work is submitted to the
 * deferred actions instead of running inline, and advance passes frame time to them. cancelInput
 * closes the session and drops every callback.
 */
package calvavo.ui.input

import com.fs.starfarer.api.input.InputEventAPI

internal class DiagnosticInputHost(
    available: () -> Boolean,
    reload: () -> Unit,
    toggle: () -> Unit
) : CancellableUiInput {

    /**
     * These three are nullable so cancelInput can release them; once it has, the submit lambda and
     * execute reach nothing.
     */
    private var actions: DeferredUiActions? = DeferredUiActions(available)
    private var reload: (() -> Unit)? = reload
    private var toggle: (() -> Unit)? = toggle
    private val session: InputSession<InputActionId> = InputSession<InputActionId>(
        { submission -> actions?.submit { submission.execute(::execute) } },
        available = available
    )
    private val scope: InputScopeHandle = session.scope(InputScope.OBSERVER)

    init {
        session.register(InputActionId.COLOR_RELOAD, scope, command = { InputActionId.COLOR_RELOAD })
        session.register(InputActionId.COLOR_TOGGLE, scope, command = { InputActionId.COLOR_TOGGLE })
        session.foreground(scope)
    }

    fun processInput(events: List<InputEventAPI>) {
        for (event in events) {
            val key = KeyInput.read(event) ?: continue
            // An event is consumed only when dispatch returns true, so unmatched keys stay
            // available to other handlers.
            if (session.dispatch(key, ActionInvocation(ActionOrigin.KEYBOARD, key = key))) event.consume()
        }
    }

    fun advance(amount: Float) { actions?.advance(amount) }

    /**
     * Both registered actions report success; an unregistered action raises an error.
     */
    private fun execute(action: InputActionId): Boolean {
        when (action) {
            InputActionId.COLOR_RELOAD -> reload?.invoke()
            InputActionId.COLOR_TOGGLE -> toggle?.invoke()
            else -> error("unsupported_diagnostic_action")
        }
        return true
    }

    override fun cancelInput() {
        session.close()
        actions?.cancelInput(); actions = null; reload = null; toggle = null
    }
}
