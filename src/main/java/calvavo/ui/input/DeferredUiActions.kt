/*
 * Buffers UI actions submitted during input handling and runs them in submission order on the next
 * advance, but only while every admission condition still holds. acceptsInput combines the
 * cancelled flag, the enabled flag, the lifecycle flag, the constructor's content check and the
 * chained command predicates. Disabling or deactivating drops anything queued. cancelInput is
 * terminal, because nothing here resets cancelled: it clears the queue, the retained state and the
 * hook, and refuses all further admission.
 */
package calvavo.ui.input

import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import calvavo.api.ui.UiContentLease
import java.util.ArrayDeque

/** Queues submitted UI actions and runs them on the next advance while input is still admitted. */
open class DeferredUiActions(private val contentActive: () -> Boolean = { true }) : BaseCustomUIPanelPlugin(), CancellableUiInput, UiContentLease {
    private var heldContentHeight = 0f
    private val actions = ArrayDeque<() -> Unit>()
    private var inputEnabled = true
    private var lifecycleActive = true
    private var commandAdmission: () -> Boolean = { true }
    private var cancelled = false
    var retainedState: Any? = null
    var beforeAdvance: (() -> Unit)? = null

    override val contentHeight: Float get() = heldContentHeight

    override fun setEnabled(value: Boolean) {
        inputEnabled = value
        if (!value) discardPending()
    }

    override fun deactivate() {
        lifecycleActive = false
        discardPending()
    }

    override fun reactivate() { lifecycleActive = true }
    override fun close() = cancelInput()

    internal fun restrictCommands(admitted: () -> Boolean) {
        val previous = commandAdmission
        // Each call ANDs a new predicate onto the existing chain, so restrictions only accumulate.
        // After two calls, both predicates must pass.
        commandAdmission = { previous() && admitted() }
    }

    internal fun acceptsInput(): Boolean =
        !cancelled && inputEnabled && lifecycleActive && contentActive() && commandAdmission()

    fun submit(action: () -> Unit) { if (acceptsInput()) actions.addLast(action) }
    // Queues work of the owner itself for the next advance, whether or not input is accepted.
    fun schedule(action: () -> Unit) { actions.addLast(action) }
    internal fun discardPending() = actions.clear()

    override fun cancelInput() {
        cancelled = true
        actions.clear()
        retainedState = null
        beforeAdvance = null
        commandAdmission = { false }
    }

    override fun advance(amount: Float) {
        if (cancelled) return
        // The hook runs on every advance that is not cancelled, even when the queue is empty.
        beforeAdvance?.invoke()
        while (actions.isNotEmpty()) {
            // Losing enable or content drops the whole queue. A failed admission below only
            // pauses, and keeps the actions for a later advance.
            if (cancelled || !inputEnabled || !contentActive()) {
                actions.clear()
                return
            }
            if (!commandAdmission()) return
            if (cancelled || actions.isEmpty()) return
            val action = actions.removeFirst()
            // Actions that the running action submits are appended and run in this same pass,
            // because the loop drains until the queue is empty.
            action()
        }
    }
}
