/*
 * Hosts one text entry inside a natively driven UI tree on a host panel and tears it down on
 * close. mount builds bindings whose "input" content creates the TextInputControl while the tree
 * prepares, records it, and returns a lease that suspends, restores and focuses it. invalid
 * replaces the help text with a message through a revision-checked update. The closed and
 * preparing flags enforce order: mount runs once, before close, and a close that arrives during
 * preparation is finished by mount's failure path.
 */
package calvavo.game.ui

import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.api.ui.UiTreeAction
import calvavo.api.ui.UiTreeBindings
import calvavo.api.ui.UiTreeDriveMode
import calvavo.api.ui.UiTreeHandle
import calvavo.api.ui.UiTreeMountException
import calvavo.api.ui.UiTreeOwner
import calvavo.api.ui.UiTreeUpdate
import calvavo.api.ui.UiTrees
import calvavo.api.ui.UiUpdateStatus
import calvavo.ui.controls.TextInputControl
import calvavo.ui.layout.ResponsiveMetrics

internal class NativeNumberBody(
    private val metrics: ResponsiveMetrics,
) : AutoCloseable {
    private var tree: UiTreeHandle? = null
    private var input: TextInputControl? = null
    private var closed = false
    private var preparing = false

    /**
     * Empty before mount and after close, because input is null then.
     */
    val text: String get() = input?.text ?: ""

    fun mount(
        host: UIPanelAPI,
        initial: String,
        help: String,
        confirm: () -> Unit,
        cancel: () -> Unit,
    ) {
        // mount may run only once and never after close; otherwise IllegalStateException is
        // thrown.
        check(tree == null && !closed)
        // Stays true through tree mounting, so a close arriving meanwhile marks closed and then
        // throws, leaving the real teardown to mount.
        preparing = true
        try {
            val bindings = UiTreeBindings(
                mapOf(
                    "input" to object : UiExternalContent {
                        override fun prepare(context: UiContentPreparation): UiContentLease {
                            val control = TextInputControl(
                                context.surface as UIPanelAPI,
                                context.budget.width,
                                context.budget.height,
                                initial,
                                metrics,
                                maxLength = 16,
                                confirm = confirm,
                                cancel = cancel,
                                canInteract = context::acceptsInput,
                                contentActive = context::isContentActive,
                            )
                            // Cleanup is registered with the preparation context under "input";
                            // close only drops the input reference and does not close the control
                            // itself.
                            context.deferCleanup("input", AutoCloseable {
                                control.close()
                            })
                            input = control
                            // Remembers whether the native entry held focus when input was suspended.
                            var refocus = false
                            return NativeNumberLease(
                                context.budget.height,
                                pause = {
                                    refocus = control.editor.nativeEntry.ownsFocus
                                    control.editor.suspendInput()
                                },
                                resume = {
                                    if (refocus) control.focus()
                                },
                                published = {
                                    control.editor.enterPublishedInput()
                                },
                            )
                        }
                    },
                ),
            )
            tree = try {
                UiTrees.mount(
                    host,
                    UiBudget(0f, 0f, host.position.width, host.position.height),
                    NativeNumberView.description(
                        metrics.rowHeight,
                        metrics.buttonGap,
                        help,
                    ),
                    object : UiTreeOwner {
                        override fun isContentActive() = !closed

                        override fun action(value: UiTreeAction): Nothing {
                            error("number_body_has_no_tree_actions")
                        }
                    },
                    UiTreeDriveMode.NATIVE,
                    bindings,
                )
            } catch (failure: UiTreeMountException) {
                // Keeps the partially built tree's cleanup handle from the exception, so the
                // teardown below or a later close can release it.
                tree = failure.cleanup
                throw failure
            }
            // If close ran during UiTrees.mount, this throws so the catch below completes close
            // now that the tree is stored.
            check(!closed) { "number_body_preparation_retired" }
        } catch (failure: Throwable) {
            // Cleared before calling close, otherwise close's own preparing check would throw
            // again.
            preparing = false
            // A close requested during preparation is completed here, keeping the original failure.
            if (closed) {
                val cleanup = runCatching { close() }.exceptionOrNull()
                // Skips self-suppression, which Throwable.addSuppressed rejects, when close
                // rethrows the same failure.
                if (cleanup != null && cleanup !== failure) failure.addSuppressed(cleanup)
            }
            throw failure
        } finally {
            // Also clears the flag on the successful path.
            preparing = false
        }
    }

    /**
     * No-op after close, and does nothing before mount since input is null.
     */
    fun focus() {
        if (closed) return
        input?.focus()
    }

    fun invalid(message: String) {
        check(!closed)
        val current = tree
        if (current != null) {
            // The update is keyed on the current revision while the new description carries the
            // next one, touching only "help"; at revision 3 the description is built with revision
            // 4.
            val result = current.update(
                current.revision(),
                UiTreeUpdate(
                    NativeNumberView.description(
                        metrics.rowHeight,
                        metrics.buttonGap,
                        message,
                        revision = current.revision() + 1L,
                        invalid = true,
                    ),
                    setOf("help"),
                ),
            )
            // Any other status throws, with the status appended to the message.
            check(result == UiUpdateStatus.APPLIED || result == UiUpdateStatus.UNCHANGED) {
                "number_body_update_$result"
            }
        }
        // Returns focus to the entry so the value can be corrected at once.
        input?.focus()
    }

    override fun close() {
        // Set before the check, so a close rejected during preparation is still recorded for mount
        // to finish.
        closed = true
        check(!preparing) { "number_body_preparation_pending" }
        tree?.close()
        tree = null
        input = null
    }
}
