/*
 * Shows a modal confirm/cancel dialog on a host panel and keeps at most one dialog reservation per
 * host. createReserved claims the host in an identity set and acquires a modal guard. It then lets
 * construct build the dialog with a one-shot callback that frees both. show builds the dialog,
 * whose dismiss checks confirm through accept, and wraps teardown in ownedHandle. ownedHandle
 * closes the owned resources through a UiResourceScope before it releases the reservation. Once
 * the dialog has dismissed itself, closing the returned Handle does nothing more.
 */
package calvavo.game.ui

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.ui.c
import com.fs.starfarer.ui.impl.o0OO
import com.fs.starfarer.ui.interfacenew
import calvavo.ui.controls.UiResourceScope
import java.util.Collections
import java.util.IdentityHashMap

object NativeDialogShell {
    interface Handle {
        fun isOpen(): Boolean
        fun close()
    }

    internal class CleanupException(
        val cleanup: Handle,
        cause: Throwable,
    ) : RuntimeException("native_shell_cleanup_unresolved", cause)

    // Hosts that currently hold a dialog reservation, compared by identity.
    private val occupied = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())

    internal fun createReserved(
        host: Any,
        acquire: () -> (() -> Unit)?,
        construct: (() -> Unit) -> Handle?,
    ): Handle? {
        /**
         * A host that already holds a reservation gets null, so a second show on the same panel
         * opens nothing until the first one finishes.
         */
        if (!occupied.add(host)) return null
        var release: (() -> Unit)? = null
        var finished = false
        /**
         * finish runs its work once, whether it is reached through dismissal, handle close or a
         * failed construction, so the host and guard are never released twice.
         */
        fun finish() {
            if (finished) return
            finished = true
            occupied.remove(host)
            release?.invoke()
        }
        try {
            // A null from acquire means the guard refused, so the host is freed again before
            // returning null.
            release = acquire() ?: return null.also { finish() }
            return construct { finish() }
        } catch (error: Throwable) {
            // A CleanupException still owns its handle, so the reservation stays in place.
            if (error !is CleanupException) {
                // Any other failure frees the host and guard; an error thrown by that cleanup is
                // attached to the original error instead of replacing it.
                try {
                    finish()
                } catch (cleanupError: Throwable) {
                    error.addSuppressed(cleanupError)
                }
            }
            throw error
        }
    }

    fun show(
        parent: CustomPanelAPI?,
        width: Float,
        height: Float,
        title: String,
        confirm: String,
        cancel: String,
        create: (o0OO) -> Unit,
        accept: () -> Boolean,
        closed: () -> Unit,
    ): Handle? {
        // Only a parent of type interfacenew can host the dialog; anything else yields null
        // without reserving the host.
        val host = parent as? interfacenew ?: return null
        return createReserved(
            host,
            acquire = { NativeModalGuard.acquire(parent as UIComponentAPI) },
            construct = { releaseReservation ->
        var finished = false
        var validating = false
        var dismissed = false
        var handle: Handle? = null
        try {
            val dialog = object : o0OO(width, height, host, null, title, arrayOf(confirm, cancel)) {
                override fun dismiss(option: Int) {
                    // validating blocks re-entrant dismiss calls while accept runs, and finished
                    // turns every dismissal after the first into a no-op.
                    if (finished || validating) return
                    // Option 0 is confirm, matching the keyboard confirm mapping below; a false
                    // from accept keeps the dialog open.
                    if (option == 0) {
                        validating = true
                        val accepted = try {
                            accept()
                        } finally {
                            validating = false
                        }
                        // finished is checked again because accept itself may have closed the
                        // handle.
                        if (!accepted || finished) return
                    }
                    finished = true
                    super.dismiss(option)
                    dismissed = true
                    releaseReservation()
                    closed()
                }
            }
            val cleanup = ownedHandle(
                isOpen = { !finished },
                retire = { finished = true },
                cancel = { dialog.setOption(1) },
                fade = { dialog.getFader().forceOut() },
                removeInterceptor = {
                    host.remove(dialog.getInterceptor() as c)
                    check(host.childrenCopy.none { it === dialog.getInterceptor() }) {
                        "native_interceptor_detach_unresolved"
                    }
                },
                removeDialog = {
                    host.remove(dialog as c)
                    check(host.childrenCopy.none { it === dialog }) { "native_dialog_detach_unresolved" }
                },
                release = releaseReservation,
            )
            val created = object : Handle {
                override fun isOpen(): Boolean = cleanup.isOpen()
                override fun close() {
                    // Once the dialog dismissed itself, its reservation is already released.
                    if (!dismissed) cleanup.close()
                }
            }
            handle = created
            // create runs before show so the caller can fill the dialog; if it throws, the catch
            // below tears down what was built.
            create(dialog)
            dialog.setOptionOnKeyboardConfirm(0)
            dialog.setOptionOnKeyboardCancel(1)
            dialog.show(0f, 0f)
            created
        } catch (error: Throwable) {
            try {
                handle?.close()
            } catch (cleanupError: Throwable) {
                // If teardown also fails, the reservation stays held and CleanupException carries
                // the handle out, so createReserved leaves the host reserved.
                if (cleanupError !== error) error.addSuppressed(cleanupError)
                throw CleanupException(checkNotNull(handle), error)
            }
            // handle is null when the failure came before it was assigned; otherwise close already
            // released, and this second call does nothing through finish.
            releaseReservation()
            throw error
        }
            },
        )
    }

    internal fun ownedHandle(
        isOpen: () -> Boolean,
        retire: () -> Unit,
        cancel: () -> Unit,
        fade: () -> Unit,
        removeInterceptor: () -> Unit,
        removeDialog: () -> Unit,
        release: () -> Unit,
    ): Handle {
        // The four teardown steps are owned by the scope, and release runs only after the scope
        // reports itself closed.
        val scope = UiResourceScope()
        scope.own("dialog") { removeDialog() }
        scope.own("interceptor") { removeInterceptor() }
        scope.own("fader") { fade() }
        scope.own("option") { cancel() }
        var closing = false
        var released = false
        return object : Handle {
            override fun isOpen(): Boolean = isOpen.invoke()
            override fun close() {
                // After one complete close, later calls return at once; if scope.close throws,
                // released stays false, so close can be tried again.
                if (released) return
                // retire marks the dialog finished first, so dismiss ignores the option that the
                // cancel step sets.
                retire()
                check(!closing) { "native_shell_cleanup_pending" }
                closing = true
                try {
                    scope.close()
                    check(scope.isClosed)
                    release()
                    released = true
                } finally {
                    closing = false
                }
            }
        }
    }
}
