/*
 * Runs a modal target-test refit dialog, sending input to whichever layer is on top: an open
 * selector dialog, the native number dialog, or the dialog's own key bindings and panel. prepare()
 * rebuilds the content when it is marked dirty, when the locale changes, or when the window size
 * changes, and should run before render() and processInput() use the panel. Only one native number
 * dialog can be open at a time, and its slot is guarded against reentrant requests. close() clears
 * all state first, then attempts every teardown step, collecting the failures.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.LabelAPI
import java.util.ArrayDeque
import calvavo.api.ui.UiTreeHandle
import calvavo.api.ui.UiTreeState
import calvavo.game.ui.NativeDialogShell
import calvavo.game.ui.NativeNumberCleanupException
import calvavo.localization.I18n
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.controls.TextInputControl
import calvavo.ui.dialogs.SelectionDialogs
import calvavo.ui.input.ActionInvocation
import calvavo.ui.input.ActionOrigin
import calvavo.ui.input.DetailInputOwnership
import calvavo.ui.input.InputSession
import calvavo.ui.input.InputSubmission
import calvavo.ui.input.KeyInput
import calvavo.ui.layout.GameWindowLayout

class TargetTestRefitDialog {
    private val draft: TargetTestComparison
    private val pageOffsets: MutableMap<ReportCommand, Float>
    private var resultTree: UiTreeHandle? = null
    private var setupTree: UiTreeHandle? = null
    private val pending: ArrayDeque<InputSubmission<Any>>
    private val inputSession: InputSession<Any>
    private val bindings: MutableList<Binding>
    private var selectionVisuals: SelectionVisualGroup<Pair<Boolean, Boolean>>
    private val currentValues: MutableList<Triple<LabelAPI, TargetTestCustomParameter, Float>>
    private val selectors: SelectionDialogs
    private var nativeNumberDialog: NativeDialogShell.Handle? = null
    private var nativeNumberParent: UiTreeHandle? = null
    private var customParameter: TargetTestCustomParameter? = null
    private var customInput: TextInputControl? = null
    private var panel: CustomPanelAPI? = null
    private var viewport: Pair<Float, Float>? = null
    private val reportGeometry: MutableList<Map<String, Any>>
    private var dirty = false
    private var contentLocale: String
    private var closed = false
    private var preparingContent = false

    private fun currentValueText(parameter: TargetTestCustomParameter): String {
        val value = parameter.value(draft)
        // Whole-number values drop the decimal part, so 3.0 shows as "3" and 2.5 shows as "2.5".
        val formatted = if (value == value.toInt().toFloat()) value.toInt().toString() else value.toString()
        // A SPEED of exactly zero shows the localized native-speed label instead of "0".
        val display = if (parameter == TargetTestCustomParameter.SPEED && value == 0f) I18n.text("targetTest.settings.nativeSpeed") else formatted
        return "${I18n.text(parameter.key)} · $display"
    }

    fun processInput(events: List<InputEventAPI>) {
        if (closed) return
        // An open selector dialog takes every event, and neither the bindings nor the panel see
        // them.
        if (selectors.isOpen) return selectors.processInput(events)
        if (nativeNumberOpen) {
            panel?.processInput(events)
            // While the native number dialog is open, only the panel gets the events, and every
            // event left unconsumed is swallowed, not just mouse and keyboard events.
            events.filter { !it.isConsumed }.forEach { it.consume() }
            return
        }
        // Key bindings dispatch before the panel sees the events, so a handled key never reaches
        // the panel.
        for (event in events) {
            val key = KeyInput.read(event) ?: continue
            if (inputSession.dispatch(key, ActionInvocation(ActionOrigin.KEYBOARD, key = key))) event.consume()
        }
        panel?.processInput(events)
        // Leftover mouse and keyboard events are consumed so the modal holds all pointer and key
        // input.
        events.filter { !it.isConsumed && (it.isMouseEvent || it.isKeyboardEvent) }.forEach { it.consume() }
    }

    fun render() {
        if (!closed) if (selectors.isOpen) selectors.render() else panel?.render(1f)
    }

    fun prepare() {
        check(!closed)
        if (contentLocale != I18n.locale) dirty = true
        val settings = Global.getSettings()
        val window = GameWindowLayout.resolve(settings)
        val size = window.width to window.height
        // A resize from 1920×1080 to 1280×720 forces a rebuild. viewport and dirty are updated
        // only after build() returns, so if a build throws, the next prepare() tries again.
        if (dirty || viewport != size) {
            build(size.first, size.second)
            viewport = size
            dirty = false
        }
    }

    fun close() {
        // A repeat call only retries the retained-content teardown, for content whose earlier
        // close failed.
        if (closed) return closeRetainedContent()
        closed = true
        nativeNumberParent = null
        val retiredPanel = panel
        panel = null
        val retiredInput = customInput
        customInput = null
        customParameter = null
        pageOffsets.clear()
        bindings.clear()
        currentValues.clear()
        pending.clear()
        reportGeometry.clear()
        selectionVisuals = SelectionVisualGroup<Pair<Boolean, Boolean>>()
        // Each step after the session close is attempted even if an earlier one fails, and its
        // failure joins the same list.
        val failures = inputSession.close().toMutableList()
        failures.closeAttempt { DetailInputOwnership.releaseModal(this) }
        failures.closeAttempt { closeRetainedContent() }
        failures.closeAttempt { retiredInput?.close() }
        failures.closeAttempt { (retiredPanel?.plugin as? AutoCloseable)?.close() }
        // The first failure is thrown with the others attached as suppressed. Skipping itself
        // matters because Throwable.addSuppressed rejects self-suppression.
        failures.firstOrNull()?.let { first -> failures.drop(1).filter { it !== first }.forEach { first.addSuppressed(it) }; throw first }
    }

    // A placeholder handle holds the native number slot while create() runs, so reentrant requests are refused.
    internal fun prepareNativeNumber(create: (() -> Unit) -> NativeDialogShell.Handle?): NativeDialogShell.Handle? {
        if (closed || nativeNumberDialog != null) error("native_number_owner_unavailable")
        // The parent is captured only when the setup tree is active, and it is recorded only after
        // create() succeeds.
        val parent = setupTree?.takeIf { it.state() == UiTreeState.ACTIVE }
        var delegate: NativeDialogShell.Handle? = null
        var returned = false
        var retired = false
        var closing = false
        // A reentrant close is a no-op. retired is set only if the delegate's close returned
        // normally.
        val pending = object : NativeDialogShell.Handle {
            override fun close() {
                if (closing) return
                closing = true
                try {
                    delegate?.close()
                    retired = true
                } finally {
                    closing = false
                }
            }
        }
        // create() receives this callback. It clears the slot only after create() has returned,
        // never during the placeholder's own close, and only if the slot still holds this
        // placeholder.
        val onClosed = {
            retired = true
            if (returned && !closing && nativeNumberDialog === pending) {
                nativeNumberDialog = null
            }
        }
        nativeNumberDialog = pending
        return try {
            delegate = create(onClosed)
            returned = true
            // If the dialog closed, or the callback fired while create() was running, the result
            // is discarded and the catch block closes the placeholder.
            if (closed || retired) error("native_number_preparation_retired")
            if (delegate == null) {
                nativeNumberDialog = null
                null
            } else {
                nativeNumberParent = parent
                pending
            }
        } catch (failure: Throwable) {
            returned = true
            // The exception carries a cleanup handle that becomes the delegate. While the dialog
            // is still live, the exception is rethrown and the slot stays held by the placeholder.
            if (failure is NativeNumberCleanupException) delegate = failure.cleanup
            if (failure is NativeNumberCleanupException && !closed && !retired) throw failure
            // A failure during cleanup is attached to the original failure, and the slot is
            // released only when the close succeeded.
            runCatching { pending.close() }.fold(
                onSuccess = { if (nativeNumberDialog === pending) nativeNumberDialog = null },
                onFailure = { if (it !== failure) failure.addSuppressed(it) },
            )
            throw failure
        }
    }

    /**
     * Each reference is nulled only after its own close returns, so a failed close leaves it in
     * place for a later retry.
     */
    private fun closeRetainedContent() {
        val failures = mutableListOf<Throwable>()
        failures.closeRetainedContentAttempt { selectors.close() }
        failures.closeRetainedContentAttempt { nativeNumberDialog?.close(); nativeNumberDialog = null }
        failures.closeRetainedContentAttempt { setupTree?.close(); setupTree = null }
        failures.closeRetainedContentAttempt { resultTree?.close(); resultTree = null }
        failures.firstOrNull()?.let { first -> failures.drop(1).filter { it !== first }.forEach { first.addSuppressed(it) }; throw first }
    }

    private fun build(width: Float, height: Float) {
        // contentLocale is updated only after buildContent completes, so a failed build leaves the
        // locale stale and the next prepare() rebuilds.
        check(!preparingContent) { "refit_modal_content_reentrant" }
        preparingContent = true
        try {
            buildContent(width, height)
            contentLocale = I18n.locale
        } finally {
            preparingContent = false
        }
    }
}
