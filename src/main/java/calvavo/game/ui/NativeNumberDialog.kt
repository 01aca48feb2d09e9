/*
 * Shows a modal number-entry dialog over a parent panel through NativeDialogShell, mounting a
 * NativeNumberBody inside it. The shell calls back to mount the body, to validate its text before
 * finishing and to report that it finished. The locals body, modal and finished are shared by
 * those callbacks and by the returned handle. On failure, the caller gets back a handle that
 * releases whatever is still open.
 */
package calvavo.game.ui

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import com.fs.starfarer.ui.impl.o0OO
import calvavo.localization.I18n
import calvavo.ui.layout.NumberDialogLayout
import calvavo.ui.layout.ResponsiveMetrics

object NativeNumberDialog {

    /**
     * If focusing throws, the handle is closed. If that close also fails, the handle travels in a
     * NativeNumberCleanupException so the caller can retry; otherwise the original failure is
     * rethrown.
     */
    internal fun activate(handle: NativeDialogShell.Handle, focus: () -> Unit): NativeDialogShell.Handle {
        try {
            focus()
            return handle
        } catch (failure: Throwable) {
            val cleanup = runCatching { handle.close() }.exceptionOrNull()
            if (cleanup != null) {
                failure.addSuppressed(cleanup)
                throw NativeNumberCleanupException(handle, failure)
            }
            throw failure
        }
    }

    fun show(
        parent: CustomPanelAPI?,
        title: String,
        initial: String,
        help: String,
        invalid: String,
        accept: (String) -> Boolean,
        closed: () -> Unit,
    ): NativeDialogShell.Handle? {
        // Without a parent there is nothing to size against, so no dialog is created.
        if (parent == null) return null
        val metrics = ResponsiveMetrics.forScreen(parent.position.width, parent.position.height)
        val bounds = NumberDialogLayout.outer(parent.position.width, parent.position.height, metrics.padding)
        var body: NativeNumberBody? = null
        var modal: o0OO? = null
        // Lets finish invoke closed at most once, even though both the shell's finished callback
        // and handle.close call it.
        var finished = false

        // Clearing modal turns the body's apply and cancel callbacks into no-ops.
        fun cleanupBody() {
            body?.close()
            body = null
            modal = null
        }

        fun finish() {
            cleanupBody()
            if (!finished) {
                finished = true
                closed()
            }
        }

        // Through canFinish, the shell keeps the dialog open when accept rejects the text, showing
        // the invalid message; it passes an empty string if no body was mounted.
        val shown = try {
            NativeDialogShell.show(
                parent = parent,
                width = bounds.width,
                height = bounds.height,
                title = title,
                confirm = I18n.text("targetTest.custom.apply"),
                cancel = I18n.text("targetTest.custom.cancel"),
                create = { dialog ->
                    modal = dialog
                    val next = NativeNumberBody(metrics)
                    body = next
                    next.mount(
                        host = dialog.innerPanel as UIPanelAPI,
                        initial = initial,
                        help = help,
                        confirm = { modal?.dismiss(0) },
                        cancel = { modal?.dismiss(1) },
                    )
                },
                accept = {
                    val accepted = accept(body?.text ?: "")
                    if (!accepted) body?.invalid(invalid)
                    accepted
                },
                closed = { finish() },
            )
        } catch (failure: Throwable) {
            // preparationFailed always throws, so this return never completes normally.
            return preparationFailed(failure, ::cleanupBody, ::finish)
        }
        // With no dialog shown, only the body is released and closed is not invoked.
        if (shown == null) {
            body?.close()
            return null
        }
        val handle = object : NativeDialogShell.Handle {
            override fun isOpen(): Boolean = shown.isOpen()

            override fun close() {
                try {
                    // The finally makes finish run even if the shell's close throws.
                    shown.close()
                } finally {
                    finish()
                    modal = null
                }
            }
        }
        // Focus comes last so that a focus failure can still close the whole dialog.
        return activate(handle) { body?.focus() }
    }

    internal fun preparationFailed(
        failure: Throwable,
        cleanupBody: () -> Unit,
        finish: () -> Unit,
    ): Nothing {
        // When the shell's CleanupException carries a resource, the body is cleaned now. finish
        // waits for the returned handle's close, which closes that resource first and throws the
        // first error with the rest suppressed.
        val cleanup = (failure as? NativeDialogShell.CleanupException)?.cleanup
        if (cleanup != null) {
            runCatching(cleanupBody).exceptionOrNull()?.let {
                // addSuppressed throws if given the throwable itself, hence the identity check.
                if (it !== failure) failure.addSuppressed(it)
            }
            throw NativeNumberCleanupException(
                cleanup = object : NativeDialogShell.Handle {
                    override fun isOpen(): Boolean = false

                    override fun close() {
                        val errors = mutableListOf<Throwable>()
                        runCatching(cleanup::close).exceptionOrNull()?.let(errors::add)
                        runCatching(finish).exceptionOrNull()?.let(errors::add)
                        errors.firstOrNull()?.let { first ->
                            errors.drop(1)
                                .filterNot { it === first }
                                .forEach(first::addSuppressed)
                            throw first
                        }
                    }
                },
                cause = failure,
            )
        }
        // For other failures finish runs at once; if it throws, the returned handle's close
        // retries finish.
        val cleanupFailure = runCatching(finish).exceptionOrNull()
        if (cleanupFailure != null) {
            failure.addSuppressed(cleanupFailure)
            throw NativeNumberCleanupException(
                cleanup = object : NativeDialogShell.Handle {
                    override fun isOpen(): Boolean = false

                    override fun close() {
                        finish()
                    }
                },
                cause = failure,
            )
        }
        throw failure
    }
}
