/*
 * Hosts at most one modal selection dialog at a time and reports its lifecycle through observe.
 * open takes a lease from acquire, builds and primes the content, then wraps it in a Session.
 * advance closes the dialog once the content reports closed: it disposes the content, releases the
 * lease and delivers the result. Phase, the lease and any failed dispose are shared state that
 * gate every call, and close moves the host to DISPOSED. While the dialog is open, processInput
 * swallows all leftover mouse and keyboard events.
 */
package calvavo.ui.dialogs

import com.fs.starfarer.api.input.InputEventAPI
import calvavo.diagnostics.RFDebugLog

class SelectionDialogs(
    private val observe: (String, Map<String, Any?>) -> Unit =
        { event, fields -> RFDebugLog.event("dialog-api", event, fields) },
    private val acquire: () -> (() -> Unit)? = { {} }
) {
    private interface Session {
        val id: String

        fun advance(amount: Float): Boolean

        fun render()

        fun input(events: List<@JvmSuppressWildcards InputEventAPI>)

        fun dispose()

        fun deliver()
    }

    // DISPOSED is terminal: no path sets phase back to IDLE from it, so open rejects every later
    // call.
    private enum class Phase { IDLE, OPENING, OPEN, CLOSING, DISPOSED }

    // cleanup clears this before invoking it, so it runs at most once, even when the dispose step
    // throws.
    private var release: (() -> Unit)? = null
    private var active: Session? = null
    // Holds a dispose step that threw; while it is set, open rejects and close retries it.
    private var pendingDispose: (() -> Unit)? = null
    private var phase = Phase.IDLE
    private var preparing = false
    private var cleaning = false
    val isOpen: Boolean
        get() = phase != Phase.IDLE && phase != Phase.DISPOSED

    val cleanupPending: Boolean
        get() = preparing || cleaning || pendingDispose != null

    // Runs the dispose step, then releases the held lease; a failed dispose stays pending for a later close.
    private fun cleanup(dispose: () -> Unit) {
        check(!cleaning) { "selection_cleanup_pending" }
        cleaning = true
        try {
            val lease = release
            release = null
            pendingDispose = dispose
            val result = runCatching { dispose() }
            if (result.isSuccess) {
                pendingDispose = null
            }
            var failure = result.exceptionOrNull()
            try {
                lease?.invoke()
            } catch (error: Throwable) {
                if (failure == null) throw error
                if (failure !== error) failure.addSuppressed(error)
            }
            if (failure != null) throw failure
        } finally {
            cleaning = false
        }
    }

    fun <T> open(
        id: String,
        create: () -> SelectionContent<T>,
        result: (SelectionResult<T?>) -> Unit
    ): Boolean {
        if (phase != Phase.IDLE || pendingDispose != null) {
            observe("selection-dialog-rejected", mapOf("id" to id, "phase" to phase.name))
            return false
        }
        phase = Phase.OPENING
        preparing = true
        var prepared: SelectionContent<T>? = null
        try {
            release = acquire()
            // Creation is skipped when no lease came back or when close ran during acquire.
            if (release != null && phase != Phase.DISPOSED) {
                prepared = create()
                // Primes the content with a zero-length frame before its first render.
                if (phase != Phase.DISPOSED) prepared.advance(0f)
            }
        } catch (failure: Throwable) {
            preparing = false
            if (phase != Phase.DISPOSED) phase = Phase.IDLE
            val dispose = prepared
            // Closes whatever was created and releases the lease; cleanup errors are attached as
            // suppressed to the original failure.
            runCatching { cleanup(dispose = { dispose?.close() }) }.exceptionOrNull().let { cleanupFailure ->
                if (cleanupFailure != null && cleanupFailure !== failure) failure.addSuppressed(cleanupFailure)
            }
            throw failure
        } finally {
            preparing = false
        }
        if (phase == Phase.DISPOSED) {
            cleanup(dispose = { prepared?.close() })
            return false
        }
        // With no lease held, the open is rejected as FOREIGN_MODAL and there is nothing to
        // release.
        if (release == null) {
            phase = Phase.IDLE
            observe("selection-dialog-rejected", mapOf("id" to id, "phase" to "FOREIGN_MODAL"))
            return false
        }
        val content = checkNotNull(prepared)
        phase = Phase.OPEN
        active = object : Session {
            override val id: String = id
            private var selection: T? = null
            override fun advance(amount: Float): Boolean {
                content.advance(amount)
                // The selection is refreshed every frame, so deliver sends the last value seen
                // before the content closed; null becomes Cancelled.
                selection = content.selected
                return content.closed
            }

            override fun render() {
                content.render()
            }

            override fun input(events: List<@JvmSuppressWildcards InputEventAPI>) {
                content.processInput(events)
            }

            override fun dispose() {
                content.close()
            }

            override fun deliver() {
                selection?.let { result(SelectionResult.Selected(it)) } ?: result(SelectionResult.Cancelled)
            }
        }
        observe("selection-dialog-opened", mapOf("id" to id, "host" to "managed-panel"))
        return true
    }

    fun advance(amount: Float) {
        val session = active ?: return
        // Acts only once the content reports closed and no close or reopen replaced the session
        // during content.advance.
        if (!session.advance(amount) || active !== session || phase != Phase.OPEN) return
        phase = Phase.CLOSING
        // Cleared before cleanup so that reentrant calls find no session.
        active = null
        try {
            cleanup(dispose = { session.dispose() })
        } finally {
            if (phase != Phase.DISPOSED) phase = Phase.IDLE
        }
        observe("selection-dialog-closed", mapOf("id" to session.id, "reason" to "completed"))
        // An owner close during cleanup stops delivery. If cleanup throws, neither the event nor
        // the result is sent, and the pending dispose blocks later opens.
        if (phase != Phase.DISPOSED) session.deliver()
    }

    fun render() {
        if (phase == Phase.OPEN) active?.render()
    }

    fun processInput(
        events: List<@JvmSuppressWildcards InputEventAPI>,
        observeAfterContent: (() -> Unit)? = null
    ) {
        if (!isOpen) return
        if (phase == Phase.OPEN) active?.input(events)
        observeAfterContent?.let { runCatching(it) }
        // Consumes leftover events even in OPENING or CLOSING, so nothing behind the dialog reacts
        // to them.
        events.filter { !it.isConsumed && (it.isMouseEvent || it.isKeyboardEvent) }.forEach(InputEventAPI::consume)
    }

    fun close() {
        val wasDisposed = phase == Phase.DISPOSED
        // Set before the check so that a close during preparation still throws but leaves
        // DISPOSED, which open sees and uses to discard the content.
        phase = Phase.DISPOSED
        check(!preparing && !cleaning) { "selection_preparation_or_cleanup_pending" }
        // The lease was already released on the first attempt, so this retry only reruns the
        // dispose step.
        pendingDispose?.let { dispose ->
            cleanup(dispose)
            return
        }
        if (wasDisposed) return
        val session = active
        active = null
        cleanup(dispose = { session?.dispose() })
        session?.let { observe("selection-dialog-closed", mapOf("id" to it.id, "reason" to "owner-closed")) }
    }
}
