/*
 * Hosts at most one modal selection dialog on the thread that built the host, plus a lazily
 * created nested host for a dialog opened over the active one. open wraps a SelectionDialogs
 * instance in a Session, adapts the factory's content to SelectionContent, and passes the final
 * result to the listener only while that session still owns the host. advance, render and
 * processInput reach the active session through drive, then forward to the child host. An
 * exception from content detaches the session's failure callback and queues it, so listener.failed
 * runs on a later advance rather than mid-call. close marks the host disposed, drops queued
 * failures and tears down the session or the child.
 */
package calvavo.ui.dialogs

import com.fs.starfarer.api.input.InputEventAPI
import calvavo.api.dialogs.DialogFactory
import calvavo.api.dialogs.DialogHandle
import calvavo.api.dialogs.DialogListener
import calvavo.api.dialogs.DialogOpenResult
import calvavo.api.dialogs.DialogOpenStatus
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import java.util.ArrayDeque

/**
 * UI-thread-owned dialog state: at most one active session plus an optional nested child host.
 */
class DialogHostCore(
    private val owner: String,
    private val acquire: () -> (() -> Unit)?,
    private val observe: (String, Map<String, Any?>) -> Unit =
        { event, fields -> RFDebugLog.event("dialog-api", event, fields) },
    private val hostValid: () -> Boolean = { true },
) {
    // Every public entry point compares the current thread against this one and then either
    // throws, returns WRONG_THREAD or returns silently.
    private val thread = Thread.currentThread()
    private var disposed = false
    // A retiring session stays here until its cleanup resolves, so open keeps answering BUSY.
    private var active: Session? = null
    private var child: DialogHostCore? = null
    // Deferred listener.failed calls; open refuses with BUSY once 32 are queued.
    private val failures = ArrayDeque<() -> Unit>()

    // A retiring session makes this false, yet open still reports BUSY because active is non-null.
    val isOpen: Boolean get() = !disposed && active?.retiring == false
    val isClosed: Boolean get() {
        check(Thread.currentThread() == thread) { "wrong_ui_thread" }
        return disposed && active == null && child == null
    }
    // Recurses through nested hosts, so a parent keeps routing input to a child whose content
    // cleanup is still unresolved.
    val cleanupPending: Boolean get() = active?.retiring == true || child?.cleanupPending == true

    /** True only for a live, valid host with no dialog, retiring loan or unclosed child. */
    fun allowsBackgroundInput(): Boolean =
        Thread.currentThread() == thread && !disposed && active == null && child?.isClosed != false &&
            try { hostValid() } catch (_: Throwable) { false }

    fun cancelCurrent() {
        check(Thread.currentThread() == thread) { "wrong_ui_thread" }
        active?.close()
    }

    // If the child still has pending cleanup after closing, the check throws before the reference
    // is cleared, so the child keeps receiving frames and input.
    private fun closeChild() {
        val old = child ?: return
        old.close()
        check(!old.cleanupPending) { "child_dialog_cleanup_unresolved" }
        child = null
    }

    /** Synchronously cancels the child host, if any. */
    fun cancelChild() {
        check(Thread.currentThread() == thread) { "wrong_ui_thread" }
        closeChild()
    }

    // The nested host's acquire returns a no-op release. Its validity is tied to this host: once
    // this host is disposed or another session replaces the parent, its drive closes its own
    // session.
    fun <T> openChild(
        purpose: String,
        factory: DialogFactory<T>,
        listener: DialogListener<T>,
    ): DialogOpenResult {
        if (Thread.currentThread() != thread) return DialogOpenResult(DialogOpenStatus.WRONG_THREAD)
        if (disposed) return DialogOpenResult(DialogOpenStatus.DISPOSED)
        val parent = active ?: return DialogOpenResult(DialogOpenStatus.INVALID_HOST)
        // A child cannot be opened over a session that is already closing.
        if (parent.retiring) return DialogOpenResult(DialogOpenStatus.BUSY)
        // The child host is reused across calls, so a second openChild while the child is busy
        // gets BUSY from the child's open.
        val nested = child ?: DialogHostCore(
            "$owner:child", { {} }, observe,
            hostValid = { !disposed && active === parent && hostValid() },
        ).also { child = it }
        return nested.open(purpose, factory, listener)
    }

    fun <T> open(
        purpose: String,
        factory: DialogFactory<T>,
        listener: DialogListener<T>,
    ): DialogOpenResult {
        if (Thread.currentThread() != thread) return DialogOpenResult(DialogOpenStatus.WRONG_THREAD)
        if (disposed) return DialogOpenResult(DialogOpenStatus.DISPOSED)
        if (owner.isBlank() || purpose.isBlank()) {
            return DialogOpenResult(DialogOpenStatus.INVALID_REQUEST)
        }
        // A throwing validity check counts as an invalid host.
        val currentHostValid = try {
            hostValid()
        } catch (_: Throwable) {
            false
        }
        if (!currentHostValid) {
            return DialogOpenResult(DialogOpenStatus.INVALID_HOST)
        }
        if (failures.size >= 32 || active != null) {
            return DialogOpenResult(DialogOpenStatus.BUSY)
        }

        // Adds owner and purpose to every event the dialog machinery reports, e.g. owner "refit"
        // and purpose "hull" tag each event with both.
        val dialogs = SelectionDialogs({ event, fields ->
            observe(event, fields + ("owner" to owner) + ("purpose" to purpose))
        }, acquire)
        // listener.failed is wrapped in safe, so a throwing listener is only logged as
        // listener-failed.
        val session = Session(dialogs, { reason -> safe { listener.failed(reason) } })
        // Set before dialogs.open so that a result delivered during open, or a reentrant open,
        // sees this session as the active one.
        active = session
        try {
            // Anything factory.create throws while dialogs.open runs lands in the catch below; the
            // adapter's advance returns the selection after advancing the content.
            val opened = dialogs.open("$owner:$purpose", {
                val content = factory.create()
                object : SelectionContent<T> {
                    override val selected: T? get() = content.selection
                    override val closed: Boolean get() = content.isClosed
                    override fun advance(amount: Float): T? { content.advance(amount); return selected }
                    override fun render() = content.render()
                    override fun processInput(events: List<InputEventAPI>) =
                        content.processInput(events)
                    override fun close() = content.close()
                }
            }) { result ->
                if (!disposed && active === session) {
                    // The child is closed and active cleared before the listener runs, so the
                    // listener can open a new dialog; clearing fail stops a later failure from
                    // also notifying.
                    closeChild()
                    active = null
                    session.fail = null
                    safe { when (result) {
                        is SelectionResult.Selected -> listener.selected(result.value as T)
                        SelectionResult.Cancelled -> listener.cancelled()
                    } }
                }
            }
            // If the open is refused, the session is closed and BUSY is returned, or DISPOSED if
            // disposal happened during the call.
            if (!opened) {
                session.close()
                return DialogOpenResult(
                    if (disposed) DialogOpenStatus.DISPOSED else DialogOpenStatus.BUSY,
                )
            }
            // Disposal, or a result callback during dialogs.open that cleared active, means the
            // dialog must not be reported as opened.
            if (disposed || active !== session) {
                dialogs.close()
                return DialogOpenResult(DialogOpenStatus.DISPOSED)
            }
            return DialogOpenResult(DialogOpenStatus.OPENED, session)
        } catch (t: Exception) {
            val callback = session.fail
            session.fail = null
            // If content cleanup is unresolved, the session stays active but retiring, so open
            // stays BUSY and cleanupPending reports it. Otherwise, a failure while closing is
            // attached to the original exception.
            if (dialogs.cleanupPending) session.retiring = true
            else runCatching { session.close() }.onFailure(t::addSuppressed)
            if (!disposed && callback != null) {
                // e.g. IllegalStateException with message "x" gives "IllegalStateException:x"; a
                // null message gives "IllegalStateException:null".
                val reason = t.javaClass.simpleName + ":" + t.message
                failures.add { callback(reason) }
            }
            observe("provider-failed", mapOf(
                "owner" to owner, "purpose" to purpose,
                "error" to t.javaClass.simpleName, "reason" to t.message,
                "stage" to "open", "origin" to t.stackTrace.firstOrNull()?.toString(),
            ))
            return DialogOpenResult(DialogOpenStatus.FAILED)
        }
    }

    // The Session is the DialogHandle returned to callers, and as an inner class it reads and
    // clears the host's state directly.
    inner class Session(
        val dialogs: SelectionDialogs,
        var fail: ((String) -> Unit)?,
    ) : DialogHandle {
        var retiring = false
        /**
         * Guards against reentrant close calls made while dialogs.close is running.
         */
        private var closing = false
        override val isOpen: Boolean
            get() = !disposed && !retiring && active === this && dialogs.isOpen
        override fun close() {
            if (Thread.currentThread() != thread) return
            // Once another session replaces this one, or this one was cleared, closing is a no-op.
            if (active !== this || closing) return
            closing = true
            retiring = true
            fail = null
            try {
                // Both closeChild and dialogs.close are attempted even if the first throws. The
                // first error is rethrown with the other suppressed, leaving this session active
                // and retiring.
                listOfNotNull(runCatching { closeChild() }.exceptionOrNull(),
                    runCatching { dialogs.close() }.exceptionOrNull())
                    .takeIf { it.isNotEmpty() }?.let { errors ->
                        val first = errors.first()
                        errors.drop(1).filter { it !== first }.forEach(first::addSuppressed)
                        throw first
                    }
                // Unresolved content cleanup throws here, so the host stays BUSY until a later
                // close succeeds.
                check(!dialogs.cleanupPending) { "dialog_content_cleanup_unresolved" }
                active = null
            } finally { closing = false }
        }
    }

    /** Delivers queued failure notifications, then advances the active dialog and the child host. */
    fun advance(amount: Float) {
        if (disposed || Thread.currentThread() != thread) return
        // The count is taken up front, so callbacks queued by these callbacks wait for the next
        // frame; the disposed check stops delivery if a callback disposes the host.
        val notifications = failures.size
        repeat(notifications) {
            if (!disposed && failures.isNotEmpty()) failures.removeFirst().invoke()
        }
        drive { it.dialogs.advance(amount) }
        child?.advance(amount)
    }

    /** Renders the active dialog, then the child host. */
    fun render() {
        // render has no guard of its own; drive checks thread, disposal and retiring.
        drive { it.dialogs.render() }
        child?.render()
    }

    fun processInput(events: List<InputEventAPI>) {
        if (disposed || Thread.currentThread() != thread) return
        // Pointer traces are collected only when UI diagnostics are enabled, and any failure while
        // collecting them yields none.
        val traces = if (RefitSettings.dumpUiDiagnostics) runCatching {
            events.filterNot(InputEventAPI::isConsumed)
                .filter { it.isMouseDownEvent || it.isMouseUpEvent }
                .map { PointerTrace(it, if (it.isMouseDownEvent) "down" else "up", it.eventValue) }
        }.getOrDefault(emptyList()) else emptyList()
        // Captured before routing, so if the dialog closes while handling these events, the
        // remaining mouse and keyboard events are still consumed.
        val occupied = active != null
        val child = child
        // While the child is open or cleaning up, all input goes to it and this host consumes
        // nothing itself.
        val childRouted = child?.isOpen == true || child?.cleanupPending == true
        try {
            if (childRouted) child?.processInput(events)
            else {
                drive {
                    // The hook is passed only when traces exist; it records whether each pointer
                    // event was consumed at the moment it is invoked.
                    it.dialogs.processInput(events, traces.takeIf { t -> t.isNotEmpty() }?.let { t -> {
                        t.forEach { trace -> trace.consumedAfterContent = trace.event.isConsumed }
                    } })
                }
                // This keeps the dialog modal: mouse and keyboard events the content left
                // unconsumed are consumed so they do not reach anything beneath.
                if (occupied) events.filter {
                    !it.isConsumed && (it.isMouseEvent || it.isKeyboardEvent)
                }.forEach(InputEventAPI::consume)
            }
        } finally {
            // Runs in finally so the trace is still reported when routing throws; at most 16
            // events are detailed, while pointerCount gives the full number.
            if (traces.isNotEmpty()) runCatching {
                observe("modal-pointer-boundary", mapOf(
                    "owner" to owner,
                    "hostIdentity" to System.identityHashCode(this),
                    "occupied" to occupied,
                    "childRouted" to childRouted,
                    "pointerCount" to traces.size,
                    "detailLimit" to 16,
                    "events" to traces.take(16).map { t -> mapOf(
                        "eventIdentity" to System.identityHashCode(t.event),
                        "type" to t.type,
                        "button" to t.button,
                        "consumedBefore" to false,
                        "consumedAfterContent" to t.consumedAfterContent,
                        "consumedAfter" to t.event.isConsumed,
                    ) },
                ))
            }
        }
    }

    // consumedAfterContent stays null when the content hook never ran.
    private data class PointerTrace(
        val event: InputEventAPI,
        val type: String,
        val button: Int,
        var consumedAfterContent: Boolean? = null,
    )

    private fun drive(action: (Session) -> Unit) {
        if (disposed || Thread.currentThread() != thread) return
        val session = active ?: return
        /**
         * Retiring sessions are neither advanced, rendered nor given input.
         */
        if (session.retiring) return
        try {
            val valid = try {
                hostValid()
            } catch (_: Throwable) {
                false
            }
            if (!valid) {
                // An invalid host closes the session without notifying listener.failed.
                session.close()
                return
            }
            action(session)
        } catch (t: Exception) {
            // Detach the callback before cleanup; it is delivered later from advance().
            val callback = session.fail
            session.fail = null
            if (session.dialogs.cleanupPending) session.retiring = true
            else runCatching { session.close() }.onFailure(t::addSuppressed)
            if (!disposed && callback != null) {
                val reason = t.javaClass.simpleName + ":" + t.message
                failures.add { callback(reason) }
            }
            observe("provider-failed", mapOf(
                "owner" to owner,
                "error" to t.javaClass.simpleName,
                "reason" to t.message,
                "stage" to "drive",
                "origin" to t.stackTrace.firstOrNull()?.toString(),
            ))
        }
    }

    private fun safe(action: () -> Unit) {
        // Only Exception is caught, so Errors from a listener propagate.
        try { action() } catch (t: Exception) {
            observe("listener-failed", mapOf("owner" to owner, "error" to t.javaClass.simpleName))
        }
    }

    fun close() {
        // Returns early once disposed unless cleanup is pending, so close can be called again to
        // retry an unresolved teardown.
        if (Thread.currentThread() != thread || disposed && !cleanupPending) return
        disposed = true
        failures.clear()
        runCatching {
            // closeChild runs only when there is no session; Session.close closes the child
            // itself. Failures are logged as dispose-failed, not thrown.
            active?.close() ?: closeChild()
        }.onFailure {
            observe("dispose-failed", mapOf("owner" to owner, "error" to it.javaClass.simpleName))
        }
    }
}
