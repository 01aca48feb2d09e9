/*
 * Ties one action id to a session and a scope handle. The binding decides whether an invocation
 * may run, builds its command and hands it to the session to run later. The session is told of
 * each outcome through transition. An optional key capture with an unknown-input callback can
 * invalidate commands that are already queued.
 */
package calvavo.ui.input

class InputBinding<C : Any> internal constructor(
    private val session: InputSession<C>,
    val id: InputActionId,
    internal val scope: InputScopeHandle,
    private var allowed: ((ActionInvocation) -> Boolean)?,
    private var command: ((ActionInvocation) -> C?)?,
    private var cancel: (() -> Unit)?,
) {
    /**
     * Set only through captureKeys; while it is null, capture always returns false.
     */
    private var keyCapture: ((KeyInput, ActionInvocation) -> Boolean)? = null
    private var unknown: (() -> Unit)? = null
    /**
     * Bumped by unknownInput; a command queued by trigger runs only if this has not changed since
     * it was queued.
     */
    internal var captureRevision: Long = 0L

    val hasCapture: Boolean get() = keyCapture != null

    /**
     * Fails with IllegalStateException unless the session owns this binding.
     */
    fun captureKeys(handler: (KeyInput, ActionInvocation) -> Boolean, onUnknown: () -> Unit) {
        check(session.owns(this))
        keyCapture = handler
        unknown = onUnknown
    }

    internal fun capture(input: KeyInput, invocation: ActionInvocation): Boolean =
        keyCapture?.invoke(input, invocation) ?: false

    /**
     * The revision is bumped only when an unknown handler exists, so bindings without capture
     * never cancel queued work.
     */
    internal fun unknownInput() {
        if (unknown != null) {
            captureRevision += 1L
            unknown?.invoke()
        }
    }

    /**
     * A null key counts as enabled. A null allowed (for example after close) gives false, because
     * only an explicit true passes.
     */
    fun enabled(invocation: ActionInvocation): Boolean = session.contains(this) && scope.active &&
        (invocation.key?.let { InputActions.keyEnabled(it.code) } ?: true) && allowed?.invoke(invocation) == true

    fun trigger(invocation: ActionInvocation): Boolean {
        // Reports CLOSED when the session is closed and DISABLED otherwise.
        if (!enabled(invocation)) {
            session.transition(
                id,
                if (session.closed) ActionRouteReason.CLOSED else ActionRouteReason.DISABLED,
                invocation.origin,
            )
            return false
        }
        // A null command, or one that returns null, is reported as NO_TARGET.
        val action = command?.invoke(invocation) ?: run {
            session.transition(id, ActionRouteReason.NO_TARGET, invocation.origin)
            return false
        }
        val revision = captureRevision
        // The gate is checked again at run time. An unknown input in between, or losing
        // enablement, drops the command.
        return session.defer(action) { revision == captureRevision && enabled(invocation) }.also { queued ->
            if (queued) session.transition(id, ActionRouteReason.QUEUED, invocation.origin)
        }
    }

    fun close() {
        session.release(this)
        // The cancel callback is taken before the fields are cleared, so it runs last, after the
        // binding is already inert.
        val cleanup = cancel
        // command is null after a first close, so a repeated close sends no second CLOSED
        // transition.
        if (command != null) {
            session.transition(id, ActionRouteReason.CLOSED, ActionOrigin.LIFECYCLE)
        }
        allowed = null
        command = null
        cancel = null
        keyCapture = null
        unknown = null
        cleanup?.invoke()
    }
}
