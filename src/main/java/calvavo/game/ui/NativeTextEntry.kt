/*
 * Turns a game TextFieldAPI into an invisible keystroke catcher. configure hides the field and
 * lifts its limits, and focus gives it keyboard focus. The caller then calls drain each frame to
 * take the typed text out, which also empties the field. Focus is checked on the field itself and,
 * by reflection, in the game's static focus stack, and blur and close try to remove the field from
 * both. After close starts, the queries report false and most calls do nothing, but close can be
 * run again until focus is really released.
 */
package calvavo.game.ui

import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.TextFieldAPI
import com.fs.starfarer.api.ui.UIPanelAPI

import java.awt.Color

import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog

class NativeTextEntry(internal val field: TextFieldAPI) : AutoCloseable {
    /**
     * Set as soon as close starts, while closeComplete is set only after release is confirmed, so
     * a close that threw can be retried even though other methods already treat the entry as
     * closed.
     */
    private var closed = false
    private var closeComplete = false

    // Game-internal UI class that keeps the stack of focused components.
    private val registry: Class<*> by lazy {
        Class.forName("com.fs.starfarer.ui.W", false, field.javaClass.classLoader)
    }

    // The single static list field of the registry holding the focus stack.
    private val registryEntries: GameAccess.FieldSlot by lazy {
        with(GameAccess) {
            registry.getFieldsMatching(type = List::class.java)
        }.single { it.isStatic }
    }
    /**
     * Holds one record for each of the last four events seen by observeInput, keyed by identity
     * hash, and is used only for diagnostics.
     */
    private var inputTrace: List<Map<String, Any?>> = emptyList()
    /**
     * A value of 0 means no input has been observed yet, and diagnosticFields then reports a null
     * age.
     */
    private var inputObservedAt = 0L
    /**
     * Holds the last reported focus state so that observeFocus logs only changes.
     */
    private var observedFocus: String? = null

    /**
     * Throws once closed. Fully transparent text, background and border colors leave only the
     * host's own drawing visible, and the length, escape-undo and paste handling are turned off.
     */
    fun configure() {
        if (closed) throw IllegalStateException("native_text_entry_closed")
        field.setLimitByStringWidth(false)
        field.maxChars = Int.MAX_VALUE
        field.undoOnEscape = false
        field.handleCtrlV = false
        field.setColor(Color(0, 0, 0, 0))
        field.setBgColor(Color(0, 0, 0, 0))
        field.setBorderColor(Color(0, 0, 0, 0))
        field.hideCursor()
        field.text = ""
        diagnostic("attach")
    }

    val hasCommittedText: Boolean
        get() = !closed && this.field.text.isNotEmpty()

    val ownsFocus: Boolean
        get() = !closed && this.field.hasFocus()

    /**
     * The field is static, so the registry class itself is passed as the receiver. The reflection
     * and the cast can throw, so callers wrap this in runCatching.
     */
    private fun focusStack(): List<*> = registryEntries.get(registry) as List<*>

    // Focused directly, or still present somewhere in the game's focus stack.
    private fun registeredFocus(): Boolean =
        field.hasFocus() || runCatching { focusStack().any { it === field } }.getOrDefault(false)

    val retainsFocus: Boolean
        get() = !closed && registeredFocus()

    fun mountInput(input: CustomPanelAPI) {
        // The field must also be a UIPanelAPI, and the input panel is pinned to its top-left
        // corner.
        val host = field as? UIPanelAPI ?: throw IllegalStateException("native_text_input_host_unavailable")
        host.addComponent(input).inTL(0f, 0f)
    }

    fun focus() {
        // Returns early when focus is already held, so pending text is not lost. Otherwise stale
        // text is cleared before focus is taken, so it cannot be drained later.
        if (closed || ownsFocus) return
        discard()
        field.grabFocus()
        diagnostic("focus")
    }

    fun blur() {
        try {
            if (!registeredFocus()) return
            // Exactly one single-argument method with this name must exist, and it is called with
            // null.
            val release = GameAccess.getMethodsMatching(field, "releaseFocus", 1).singleOrNull()
                ?: throw IllegalStateException("native_text_focus_release_unavailable")
            release.invoke(field, null)
            val registered = runCatching { focusStack().any { it === field } }.getOrDefault(false)
            // If release left the field in the stack, the registry's static method named new is
            // called with the field.
            if (registered) GameAccess.invoke(registry, "new", field)
            // Throws if focus still remains, and the finally block clears the text even then.
            if (registeredFocus()) throw IllegalStateException("native_text_focus_release_unresolved")
            diagnostic("blur")
        } finally {
            discard()
        }
    }

    /**
     * Returns false when focus is not held or when the field rejects the character.
     */
    fun append(character: Char): Boolean = ownsFocus && field.appendCharIfPossible(character)

    fun drain(): String {
        if (closed) return ""
        if (!ownsFocus) {
            discard()
            return ""
        }
        // The text is cleared before it is returned. For example, "ab" typed with focus held gives
        // "ab" and leaves the field empty, but if focus is lost meanwhile the text is dropped.
        val committed = field.text
        if (committed.isNotEmpty()) field.text = ""
        return if (ownsFocus) committed else ""
    }

    fun discard() {
        if (field.text.isNotEmpty()) field.text = ""
    }

    fun focusLost() = diagnostic("focus_lost")

    fun placeCaret(prefixWidth: Float, textInset: Float, height: Float) {
        if (closed) return
        field.textLabelAPI.position.apply {
            // A negative width is clamped to 0, and the label sits textInset from the left edge.
            setSize(prefixWidth.coerceAtLeast(0f), height)
            inTL(textInset, 0f)
        }
    }

    override fun close() {
        // A completed close returns at once. A close that threw runs blur again.
        if (closeComplete) return
        closed = true
        try {
            blur()
        } finally {
            discard()
        }
        // Checked again after cleanup, so closeComplete stays false while the field is still
        // registered.
        if (registeredFocus()) throw IllegalStateException("native_text_focus_release_unresolved")
        closeComplete = true
        diagnostic("close")
    }

    fun observeInput(events: List<InputEventAPI>, after: Boolean) {
        if (!RefitSettings.dumpUiDiagnostics || events.isEmpty()) return
        runCatching {
            if (after) {
                // Adds to each stored record whether its event is consumed after the pass, or null
                // if that event is no longer in the list.
                val consumed = events.associate { System.identityHashCode(it) to it.isConsumed }
                inputTrace = inputTrace.map { it + ("consumedAfterShared" to consumed[it["eventIdentity"]]) }
            } else {
                inputTrace = events.takeLast(4).map { event ->
                    val identity = System.identityHashCode(event)
                    if (event.isConsumed) {
                        // An event that is already consumed keeps its earlier record, matched by
                        // identity hash, and is marked consumedAtLatestEntry.
                        val record = inputTrace.firstOrNull { it["eventIdentity"] == identity } ?: mapOf("eventIdentity" to identity)
                        record + ("consumedAtLatestEntry" to true)
                    } else {
                        linkedMapOf<String, Any?>(
                            "eventIdentity" to identity,
                            "consumedBeforeShared" to false,
                            "kind" to when {
                                event.isMouseMoveEvent -> "mouse_move"
                                event.isMouseScrollEvent -> "mouse_scroll"
                                event.isMouseDownEvent -> "mouse_down"
                                event.isMouseUpEvent -> "mouse_up"
                                event.isKeyboardEvent -> "keyboard"
                                else -> "other"
                            },
                            "x" to if (event.isMouseEvent) event.x else null,
                            "y" to if (event.isMouseEvent) event.y else null
                        )
                    }
                }
                inputObservedAt = System.nanoTime()
            }
        }
    }

    fun observeFocus() {
        if (!RefitSettings.dumpUiDiagnostics) return
        // Order sets precedence: closed beats current, and current beats retained.
        val state = when {
            closed -> "closed"
            ownsFocus -> "current"
            retainsFocus -> "retained"
            else -> "absent"
        }
        if (state == observedFocus) return
        observedFocus = state
        diagnostic("focus_$state")
    }

    fun diagnosticFields(): Map<String, Any?> {
        if (!RefitSettings.dumpUiDiagnostics) return emptyMap()
        val fields = linkedMapOf<String, Any?>(
            "fieldIdentity" to System.identityHashCode(field),
            "fieldClass" to field.javaClass.name,
            "ownsFocus" to runCatching { ownsFocus }.getOrNull(),
            "inputAgeMillis" to if (inputObservedAt == 0L) null else (System.nanoTime() - inputObservedAt) / 1_000_000,
            "lastInput" to inputTrace
        )
        // The last stack entry is treated as the current focus owner. A reflection failure marks
        // the registry unknown but keeps the basic fields.
        runCatching {
            val stack = focusStack()
            val current = stack.lastOrNull()
            fields["fieldRegistered"] = stack.any { entry -> entry === field }
            fields["focusDepth"] = stack.size
            fields["focusRegistry"] = if (current == null) "none" else "observed"
            fields["focusOwnerClass"] = current?.javaClass?.name
            fields["focusOwnerIdentity"] = current?.let(System::identityHashCode)
            fields["focusOwnerIsField"] = current === field
        }.onFailure {
            fields["focusRegistry"] = "unknown"
        }
        return fields
    }

    private fun diagnostic(stage: String) {
        if (!RefitSettings.dumpUiDiagnostics) return
        // Logging errors are swallowed so that diagnostics never break input handling.
        runCatching {
            RFDebugLog.event("search_input", "native_$stage", mapOf(
                "backend" to "TextFieldAPI",
                "fieldClass" to field.javaClass.name,
                "directImeAccess" to false
            ) + diagnosticFields())
        }
    }
}
