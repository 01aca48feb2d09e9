/*
 * Implements a single-line search or text input that draws its own surface, text and caret over a
 * native text field. Construction stacks three custom panels: the outer panel, an input gate that
 * hosts the native entry, and a visual surface that holds the labels. The control edits the shared
 * SearchInputState editor only while its owner token holds the editor mount. Keys pass through an
 * InputSession that either applies an edit at once or queues reset, escape, confirm and navigation
 * submissions for advance(), while typed characters are drained from the native entry into the
 * editor. Each advance() reconciles resets and focus, runs queued work, submits the query after a
 * short idle, rescrolls the text and rebuilds the completion popup; cancellation can be repeated
 * until its cleanup finishes.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.GameState
import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.Alignment
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.LabelAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.awt.Color
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import org.lwjgl.opengl.GL11
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiInputAdmission
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.diagnostics.ui.InputSessionDiagnostics
import calvavo.game.ui.NativeControls
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.NativePopupPresentation
import calvavo.game.ui.NativeTextEntry
import calvavo.game.ui.contains
import calvavo.game.ui.drawBorder
import calvavo.game.ui.getBottom
import calvavo.game.ui.getHeight
import calvavo.game.ui.getLeft
import calvavo.game.ui.getRight
import calvavo.game.ui.getTop
import calvavo.game.ui.getWidth
import calvavo.geometry.RectGeometry
import calvavo.geometry.UiGeometryCoordinates
import calvavo.localization.I18n
import calvavo.search.SearchInputState
import calvavo.search.SearchMatcher
import calvavo.search.SearchQuery
import calvavo.search.SearchQueryParser
import calvavo.ui.input.ActionCategory
import calvavo.ui.input.ActionInvocation
import calvavo.ui.input.ActionOrigin
import calvavo.ui.input.InputActionId
import calvavo.ui.input.InputActions
import calvavo.ui.input.InputBinding
import calvavo.ui.input.InputScope
import calvavo.ui.input.InputSession
import calvavo.ui.input.InputSubmission
import calvavo.ui.input.KeyEdge
import calvavo.ui.input.KeyInput
import calvavo.ui.input.UiSurfacePart
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.layout.SearchControlLayout
import calvavo.ui.style.Typography
import calvavo.ui.style.UiPalette

/**
 * In plain-text mode submissions compare the raw text rather than parsed query groups, and the
 * panel reset is not owned by default. canInteract defaults to refusing input on the title screen,
 * contentActive falls back to canInteract, and changed is called each time a differing submission
 * is published.
 */
internal class SearchControl(
    parent: UIPanelAPI,
    width: Float,
    height: Float,
    private val data: SearchInputState,
    private val reset: () -> Unit,
    private val popupHost: UIPanelAPI = parent,
    initialSubmitted: SearchQuery = data.searchQuery(),
    private val placeholderKey: String = "search.placeholder",
    private val plainText: Boolean = false,
    initialPlainSubmitted: String = data.currentSearch,
    private val focusPeers: List<SearchInputState> = emptyList(),
    private val ownsPanelReset: Boolean = !plainText,
    private val metrics: ResponsiveMetrics,
    private val canInteract: () -> Boolean = { Global.getCurrentState() != GameState.TITLE },
    internal val contentActive: () -> Boolean = canInteract,
    private val textInput: TextInputOptions? = null,
    private val deferEditorMount: Boolean = false,
    private val inputAdmission: (() -> UiInputAdmission?)? = null,
    private val changed: () -> Unit
) : BaseCustomUIPanelPlugin(), UiSurfacePart, UiContentLease {
    companion object {
        /**
         * Sums the measured placeholder width, a square clear area whose side is the height minus
         * both horizontal insets (at least 1), both insets, the native inset on each side and the
         * text reserve. For example, with height 30 and a horizontal inset of 5, the clear area is
         * 20 wide.
         */
        fun preferredWidth(height: Float, metrics: ResponsiveMetrics): Float {
            val (horizontal, reserve) = SearchControlLayout.textInsets(metrics)
            val clear = (height - horizontal * 2f).coerceAtLeast(1f)
            return Typography.measure(I18n.text("search.placeholder"), "search") +
                clear + horizontal * 2f + LayoutDefinitions.nativeControlHorizontalInset * 2f +
                reserve
        }
    }
    // Set once by cancelInput. The init blocks test it after each step that hands control to game
    // or native code, so a cancel during construction stops it with an exception.
    private var cancelled = false
    private var inputEnabled = true
    private var lifecycleActive = true
    // Turns true only at the end of the last init block; presentation, focus and published-input
    // paths refuse to run before then.
    internal var constructionComplete = false
    // Stays true until acquireEditorMount registers ownerToken with the shared state; until then
    // the control does not own the editor.
    private var mountPending = true
    // Holds the reset version that was current when focus was requested. enterPublishedInput
    // honours the request only while that version still matches, so a reset in between drops it.
    private var focusRequestVersion: Long? = null
    // Assigned as soon as the entry exists so cancelInput can close it even when a later
    // construction step throws.
    private var preparedNativeEntry: NativeTextEntry? = null
    // Kept for the same reason as preparedNativeEntry, so the session is closed even if
    // construction stops partway.
    private var preparedInputSession: InputSession<SearchKeyCommand>? = null
    // Becomes true only after a cancel pass that raised no failure and had no popup preparation or
    // unmount in progress; until then cancelInput keeps retrying.
    private var cleanupComplete = false
    // A popup that has been detached from this control's state but not yet unmounted from
    // popupHost; it is cleared only after a successful unmount.
    private var retiringPopup: CustomPanelAPI? = null
    // Re-entry guards: preparingPopup spans updatePopup, closingPopup spans an unmount, and
    // popupFailed latches after a popup build throws so updatePopup stops trying.
    private var preparingPopup = false
    private var closingPopup = false
    private var popupFailed = false
    // Identity object used to claim, test and release the shared editor mount.
    private val ownerToken = Any()
    // A RESET binding from another control, installed through usePanelReset and triggered from
    // processInput when this control does not own its own reset.
    private var sharedPanelReset: InputBinding<SearchKeyCommand>? = null
    // The outer panel, whose plugin forwards its callbacks to this control.
    val panel = Global.getSettings().createCustom(width, height, SearchControlSurface(this))
    // The native entry mounts its input on this panel, kept separate from the visual surface that
    // draws the labels.
    internal val inputGate = Global.getSettings()
        .createCustom(width, height, SearchControlSurface(this, SearchSurfaceRole.INPUT))
    internal val visualSurface = Global.getSettings()
        .createCustom(width, height, SearchControlSurface(this, SearchSurfaceRole.VISUAL))
    private val responsive = metrics
    // A pair of horizontal inset and text reserve, both taken from the responsive metrics.
    private val textInsets = SearchControlLayout.textInsets(responsive)
    private val inset = textInsets.first.toFloat()
    private val textReserve = textInsets.second.toFloat()
    private val popupGap = LayoutDefinitions.popupGap * responsive.scale
    private val fontRole = textInput?.fontRole ?: "search"
    // Holds the text label and the clear glyph, styled with the font role of the host or with
    // "search".
    internal val content = visualSurface.createUIElement(width, height, false).also {
        Typography.apply(it, fontRole)
    }
    internal var labelColor = UiPalette.accent()
    internal val label = content.addPara("", labelColor, 0f)
    internal val clearLabel = content.addPara(" ", labelColor, 0f)
    // The height of "Hg" is the line height, covering both ascender and descender. The last
    // argument tells the layout whether to reserve the clear area.
    internal var layout =
        SearchControlLayout.measure(
            width,
            height,
            inset,
            inset,
            label.computeTextHeight("Hg"),
            LayoutDefinitions.nativeControlHorizontalInset,
            textReserve,
            textInput == null || textInput.showClear
        )
    init {
        // The panel must be attached before the native content and entry are created on it.
        parent.addComponent(panel)
        if (cancelled) throw IllegalStateException("search_construction_cancelled")
    }
    internal val nativeContent = panel.createUIElement(width, height, false)
    // Wraps a native text field sized to the measured input rectangle.
    internal val nativeEntry =
        NativeTextEntry(
                NativeControls.textField(
                    nativeContent,
                    layout.input.width,
                    role = fontRole,
                    height = layout.input.height
                ),
            )
            .also { preparedNativeEntry = it }
    init {
        if (cancelled) throw IllegalStateException("search_construction_cancelled")
        // Configures the native field; a cancel raised during configure is caught by the check
        // after it.
        nativeEntry.configure()
        if (cancelled) throw IllegalStateException("search_construction_cancelled")
    }
    // The editor is shared through data, so its text and caret are resynced from
    // data.currentSearch before each use.
    private val editor = data.searchEditor
    // age drives the caret blink and is reset on each edit. idle counts time since the last text
    // change and gates submission.
    private var age = 0f
    private var idle = 0f
    // Starts true when the current text already differs from what was submitted, so that change
    // still reaches changed() after the idle delay.
    private var dirty = (if (plainText) initialPlainSubmitted else initialSubmitted.groups) != submissionKey()
    private var pendingReset: InputSubmission<SearchKeyCommand>? = null
    private var pendingTextAction: InputSubmission<SearchKeyCommand>? = null
    // Dispatch works only while the control owns the editor and input is available; submissions go
    // to submitAction.
    private val inputSession =
        run {
            if (cancelled) throw IllegalStateException("search_construction_cancelled")
            InputSession(
                ::submitAction,
                InputSessionDiagnostics.observer(if (textInput == null) "search" else "text-input"),
                { ownsControl() && inputAvailable() }
            )
                .also { preparedInputSession = it }
        }
    private val panelInputScope = inputSession.scope(InputScope.PANEL)
    // Registered in the panel scope and enabled only when ownsPanelReset; the command records the
    // key that triggered it.
    internal val resetAction =
        inputSession.register(
            InputActionId.RESET,
            panelInputScope,
            { ownsPanelReset },
            { SearchKeyCommand(InputActionId.RESET, it.key) }
        )
    // The text scope is active only while ownsTextInput holds, so editor keys are ignored unless
    // the field really has focus.
    private val textInputScope =
        inputSession.scope(
            InputScope.TEXT,
            { ownsTextInput() },
            true,
            setOf(InputActionId.RESET)
        )
    init {
        // Puts the text scope in front of the panel scope so that editor bindings resolve first
        // while typing.
        inputSession.foreground(textInputScope, panelInputScope)
        inputSession.registerCategory(
            ActionCategory.EDITOR,
            textInputScope,
            { id, _ ->
                // Arrow keys only belong to the editor while there is something to navigate.
                if (id == InputActionId.EDIT_UP || id == InputActionId.EDIT_DOWN) {
                    suggestions.isNotEmpty() || textInput?.navigate != null
                } else true
            },
            { id, invocation -> SearchKeyCommand(id, invocation.key) }
        )
    }
    // A local copy of the shared reset counter; a mismatch tells synchronizeReset that the state
    // was reset from outside.
    private var resetVersion = data.searchResetVersion
    // A String in plain-text mode and parsed query groups otherwise, matching submissionKey.
    private var submitted: Any = if (plainText) initialPlainSubmitted else initialSubmitted.groups
    // visibleStart and visibleEnd bound the slice of editor.text that fits the viewport;
    // visibleRun measures character positions inside that slice.
    private var visibleStart = 0
    private var visibleEnd = 0
    private var visibleRun = SearchControlLayout.textRun("") { 0f }
    private var dragging = false
    internal var popup: CustomPanelAPI? = null
    private var popupPresentation: NativePopupPresentation? = null
    private var popupLabels = emptyList<LabelAPI>()
    // The last popup content and size; the popup is rebuilt only when a new presentation differs
    // from it.
    private var shown: CompletionPresentation? = null
    private var suggestions = emptyList<String>()
    // Snapshot of the editor and locale state the suggestions were computed from. Keyboard choice
    // and clicks act only while it still matches.
    private var completionKey: List<Any?>? = null
    // Index of the highlighted suggestion, clamped into range on each popup update.
    private var choice = 0
    private var pendingCompletion: CompletionClick? = null
    // Hides completions until the user types or clicks into the text again; programmatic changes,
    // focus loss and applied completions set it.
    private var suppressCompletion = false
    // Token bounds and the leading '-' found by completionChoices, used later by complete to
    // replace that token.
    private var tokenStart = 0
    private var tokenEnd = 0
    private var tokenExcluded = false

    init {
        if (cancelled) throw IllegalStateException("search_construction_cancelled")
        // Loads the shared text into the editor before layout so the first updateText has current
        // content.
        editor.sync(data.currentSearch)
        nativeEntry.field.position.setSize(layout.input.width, layout.input.height)
        nativeEntry.field.position.inTL(layout.input.x, layout.input.y)
        label.position?.setSize(layout.textViewport, layout.input.height)
        label.position?.inTL(layout.textStartX, layout.input.y)
        label.setAlignment(Alignment.LMID)
        clearLabel.position?.setSize(layout.clear.width, layout.clear.height)
        clearLabel.position?.inTL(layout.clear.x, layout.clear.y)
        clearLabel.setAlignment(Alignment.MID)
        content.setHeightSoFar(height)
        content.position.setSize(width, height)
        nativeContent.setHeightSoFar(height)
        nativeContent.position.setSize(width, height)
        // The native content is added before the visual surface, so the drawn labels are attached
        // after the native field.
        panel.addUIElement(nativeContent).inTL(0f, 0f)
        nativeEntry.mountInput(inputGate)
        visualSurface.addUIElement(content).inTL(0f, 0f)
        panel.addComponent(visualSurface).inTL(0f, 0f)
        if (cancelled) throw IllegalStateException("search_construction_cancelled")
        // A deferred mount waits until input is available; otherwise the editor is claimed during
        // construction.
        if (!deferEditorMount || inputAvailable()) acquireEditorMount()
        // Restores focus carried by the shared state from an earlier control.
        if (data.searchFocused) {
            // Focus can only be claimed once the editor is mounted; otherwise remember the request.
            if (!mountPending && inputAvailable()) {
                claimFocus()
            } else {
                focusRequestVersion = data.searchResetVersion
            }
        }
        // Computes the initial visible slice, placeholder and caret placement.
        updateText()
        if (cancelled) throw IllegalStateException("search_construction_cancelled")
        constructionComplete = true
    }

    // True only when the host has enabled input, the lifecycle is active and the game allows
    // interaction.
    private fun inputAvailable(): Boolean = inputEnabled && lifecycleActive && canInteract()

    override val contentHeight: Float get() = panel.position.height

    // Disabling drops pending input and focus immediately; enabling republishes only if the other
    // conditions also allow input.
    override fun setEnabled(value: Boolean) {
        inputEnabled = value
        if (!value) {
            suspendInput()
        } else if (inputAvailable()) {
            enterPublishedInput(data)
        }
    }

    // Deactivation suspends input but keeps the editor mount, so reactivate can resume without
    // remounting.
    override fun deactivate() {
        lifecycleActive = false
        suspendInput()
    }

    override fun reactivate() {
        lifecycleActive = true
        if (inputAvailable()) enterPublishedInput(data)
    }

    override fun close() {
        cancelInput()
    }

    override fun published() {
        enterPublishedInput(data)
    }

    // Runs at most once, because mountPending is cleared after the claim; a cancelled control
    // never mounts.
    private fun acquireEditorMount() {
        if (!mountPending || cancelled) return
        data.mountEditor(ownerToken)
        mountPending = false
        if (deferEditorMount && RefitSettings.dumpUiDiagnostics) {
            runCatching {
                RFDebugLog.event(
                    "search_input",
                    "editor_mount",
                    mapOf("deferredMount" to true, "plainText" to plainText, "phase" to "published")
                )
            }
        }
    }

    // Ownership is lost either by cancellation or when the shared state mounts another token.
    internal fun ownsControl(): Boolean = !cancelled && data.ownsEditor(ownerToken)

    internal val isPublishedInput: Boolean
        get() = constructionComplete && !mountPending && ownsControl()

    // Text input needs all of these: finished construction, ownership, available input, the shared
    // focus flag and native focus; a missing one makes editor keys and committed text be ignored.
    private fun ownsTextInput(): Boolean =
        constructionComplete &&
            ownsControl() &&
            inputAvailable() &&
            data.searchFocused &&
            nativeEntry.ownsFocus

    // Only a control that does not own its panel reset may borrow one, and only a RESET binding;
    // otherwise check throws IllegalStateException.
    internal fun usePanelReset(action: InputBinding<SearchKeyCommand>) {
        check(
            !cancelled &&
                !ownsPanelReset &&
                action.id == InputActionId.RESET
        )
        sharedPanelReset = action
    }

    // The first pass clears every pending action, popup reference and cached text and releases the
    // editor mount. Later passes only retry the closing steps that failed.
    override fun cancelInput() {
        if (cleanupComplete) return
        if (!cancelled) {
            cancelled = true
            focusRequestVersion = null
            sharedPanelReset = null
            data.unmountEditor(ownerToken)
            dirty = false
            pendingReset = null
            pendingTextAction = null
            pendingCompletion = null
            dragging = false
            // The live popup moves to retiringPopup so the unmount below, or a retry, can remove
            // it from popupHost.
            popup?.let { retiringPopup = it }
            popup = null
            popupPresentation = null
            popupLabels = emptyList()
            suggestions = emptyList()
            shown = null
            completionKey = null
            visibleRun = SearchControlLayout.textRun("") { 0f }
        }
        // Every closing step runs even when an earlier one fails; failures are collected and the
        // first is thrown at the end.
        val failures = ArrayList<Throwable>()
        runCatching { preparedNativeEntry?.close() }.onFailure(failures::add)
        failures.addAll(preparedInputSession?.close().orEmpty())
        // Skipped while an unmount is already in progress. While a popup is being prepared, the
        // reference is kept so the finally block of updatePopup can unmount it again.
        if (!closingPopup) retiringPopup?.let { retired ->
            closingPopup = true
            try {
                runCatching {
                    NativePanelTree.unmount(popupHost, retired)
                    if (!preparingPopup) retiringPopup = null
                }.onFailure(failures::add)
            } finally {
                closingPopup = false
            }
        }
        // Cleanup counts as finished only when nothing failed, construction had completed and no
        // popup work is running.
        cleanupComplete = failures.isEmpty() && constructionComplete && !preparingPopup && !closingPopup
        if (preparingPopup || closingPopup) {
            failures.add(IllegalStateException("search_popup_cleanup_pending"))
        }
        failures.firstOrNull()?.let { throw it }
    }

    internal val verticalInset: Float
        get() = layout.verticalInset

    // Returns a no-change result when both size and accent colour are unchanged. On a resize it
    // measures a new layout, otherwise it reuses the current one; the change object applies the
    // result.
    internal fun preparePresentation(width: Float, height: Float): UiPreparedChange {
        check(constructionComplete && ownsControl()) { "search_presentation_retired" }
        val resized = panel.getWidth() != width || panel.getHeight() != height
        val nextColor = UiPalette.accent()
        if (!resized && labelColor == nextColor) return SearchControlNoopChange()
        val next =
            if (resized) {
                SearchControlLayout.measure(
                    width,
                    height,
                    inset,
                    inset,
                    label.computeTextHeight("Hg"),
                    LayoutDefinitions.nativeControlHorizontalInset,
                    textReserve,
                    textInput == null || textInput.showClear
                )
            } else layout
        return SearchControlPresentationCommit(resized, this, width, height, next, nextColor)
    }

    // In search mode two texts that parse to the same groups give the same key, so edits that do
    // not change the query do not trigger changed().
    private fun submissionKey(): Any =
        if (plainText) data.currentSearch else data.searchQuery().groups

    // Blinks by taking age modulo one second: at age 1.3 the remainder 0.3 shows the caret, at 1.7
    // the remainder 0.7 hides it.
    internal val caretVisible: Boolean
        get() = constructionComplete && ownsControl() && data.searchFocused && age % 1f < .5f

    // Measures the visible slice up to the caret, offset by visibleStart.
    internal val caretPrefixWidth: Float
        get() = visibleRun.x(editor.caret - visibleStart)

    // Marks the shared state focused only if the native entry actually took focus; peers sharing
    // the same state object are left untouched.
    private fun claimFocus() {
        if (!ownsControl()) return
        focusRequestVersion = null
        nativeEntry.focus()
        if (!nativeEntry.ownsFocus) return
        focusPeers.filter { it !== data }.forEach { it.searchFocused = false }
        data.searchFocused = true
    }

    // Passing data means focus is claimed only when a remembered request still matches the reset
    // version.
    internal fun focusInput() {
        enterPublishedInput(data)
    }

    internal fun requestFocus() {
        // Returns early before construction ends, after cancellation, or when mounted but no
        // longer owning the editor; a not-yet-mounted control may still request focus.
        if (!constructionComplete || cancelled || !mountPending && !ownsControl()) return
        // Recorded before republishing, so a request made while input is unavailable survives
        // until input returns.
        focusRequestVersion = data.searchResetVersion
        enterPublishedInput()
    }

    internal fun blurInput() {
        releaseFocus()
    }

    // Drops queued work, focus and uncommitted native text, then refreshes the popup so it loses
    // its suggestions; the refresh is skipped while the popup is being prepared.
    internal fun suspendInput() {
        pendingTextAction = null
        pendingReset = null
        pendingCompletion = null
        dragging = false
        dirty = false
        releaseFocus()
        nativeEntry.discard()
        if (ownsControl() && !preparingPopup) updatePopup()
    }

    // True when the native entry holds committed characters or a reset is queued.
    internal fun hasPendingTextInput(): Boolean = nativeEntry.hasCommittedText || pendingReset != null

    // Refuses, returning false, when typed text or a reset is still waiting, so queued user input
    // is not overwritten.
    internal fun replaceText(value: String): Boolean {
        check(ownsControl() && inputAvailable())
        if (hasPendingTextInput()) return false
        replaceProgrammaticText(value)
        return true
    }

    // Suspends first, so focus and pending input are dropped before the text is replaced.
    internal fun completeText(value: String) {
        check(ownsControl() && inputAvailable())
        suspendInput()
        replaceProgrammaticText(value)
    }

    // Selects all and replaces it, then records the result as already submitted so changed() is
    // not called for a programmatic change.
    private fun replaceProgrammaticText(value: String) {
        pendingTextAction = null
        pendingReset = null
        pendingCompletion = null
        dragging = false
        nativeEntry.discard()
        editor.sync(data.currentSearch)
        editor.selectAll()
        editor.replace(value)
        data.currentSearch = editor.text
        dirty = false
        submitted = submissionKey()
        suppressCompletion = true
        updateText()
    }

    // The shared focus flag is cleared only while owning the editor, so a retired control cannot
    // unfocus its successor.
    private fun releaseFocus() {
        focusRequestVersion = null
        if (ownsControl()) data.searchFocused = false
        dragging = false
        pendingCompletion = null
        suppressCompletion = true
        nativeEntry.blur()
    }

    // Returns true only when this control is published and may take input; advance and
    // processInput stop when it returns false.
    internal fun enterPublishedInput(focus: SearchInputState? = null): Boolean {
        if (!constructionComplete || cancelled) return false
        // A pending mount is claimed here once input becomes available; until then stray native
        // text is discarded.
        if (mountPending) {
            if (!inputAvailable()) {
                nativeEntry.discard()
                return false
            }
            acquireEditorMount()
        }
        // Losing the mount to another owner retires this control for good.
        if (!ownsControl()) {
            cancelInput()
            return false
        }
        // While input is unavailable, live editing state is suspended only if admission reports
        // BLOCKED and some state is still active.
        if (!inputAvailable()) {
            if (
                inputAdmission?.invoke() == UiInputAdmission.BLOCKED &&
                (pendingTextAction != null ||
                    pendingReset != null ||
                    pendingCompletion != null ||
                    dragging ||
                    dirty ||
                    data.searchFocused ||
                    nativeEntry.ownsFocus ||
                    popup != null ||
                    focusRequestVersion != null)
            ) {
                suspendInput()
            }
            // When content is inactive, focus is released unless a focus request is being kept for
            // later.
            if (!contentActive()) {
                if (focusRequestVersion == null) releaseFocus()
                nativeEntry.discard()
            }
            return false
        }
        // With no argument, focus is always claimed and the caret blink restarts; when called with
        // data, only a matching stored request does so.
        val requested = focus !== data || focusRequestVersion == data.searchResetVersion
        focusRequestVersion = null
        if (requested) {
            claimFocus()
            age = 0f
            updateText()
        }
        return true
    }

    // Native focus is read first; losing it while the shared flag is set notifies the entry, and
    // any mismatch releases focus on both sides.
    private fun reconcileFocus() {
        nativeEntry.observeFocus()
        val retained = nativeEntry.retainsFocus
        if (data.searchFocused && !retained) nativeEntry.focusLost()
        if (!data.searchFocused || !retained) releaseFocus()
    }

    // Runs only when the shared reset counter moved. It drops queued completion and text actions
    // and treats the reset text as already submitted.
    private fun synchronizeReset() {
        if (resetVersion == data.searchResetVersion) return
        resetVersion = data.searchResetVersion
        pendingCompletion = null
        pendingTextAction = null
        dirty = false
        submitted = submissionKey()
        editor.sync(data.currentSearch)
        nativeEntry.discard()
        suppressCompletion = true
    }

    // Returns false and ignores the text when the field lacks text focus, the text is empty or a
    // reset has not yet been synced.
    internal fun acceptCommittedText(value: String): Boolean {
        if (!ownsTextInput() || value.isEmpty()) return false
        if (resetVersion != data.searchResetVersion) {
            synchronizeReset()
            return false
        }
        editor.sync(data.currentSearch)
        val before = editor.text
        var committed = value
        textInput?.let {
            // Room equals maxLength minus current length plus the selection being replaced. For
            // example, maxLength 10, text of 8 and a selection of 2 leave 4, so "abcdef" becomes
            // "abcd".
            val available = (it.maxLength - editor.text.length + editor.selected.length).coerceAtLeast(0)
            if (committed.length > available) {
                var end = available
                // Do not split a surrogate pair when truncating.
                if (end > 0 && Character.isHighSurrogate(committed[end - 1])) end--
                committed = committed.substring(0, end)
            }
        }
        if (committed.isEmpty()) return false
        editor.replace(committed)
        edited(before)
        return true
    }

    private fun pullCommittedText() {
        // Without text focus, characters gathered by the native entry are thrown away instead of
        // piling up.
        if (!ownsTextInput()) {
            nativeEntry.discard()
            return
        }
        acceptCommittedText(nativeEntry.drain())
    }

    // RESET is always queued for advance. For a host text input, escape and non-traversal
    // completion are queued, and so are up and down when a navigate callback exists. Every other
    // action runs at once through applyEdit.
    private fun submitAction(submission: InputSubmission<SearchKeyCommand>) {
        if (submission.command.action == InputActionId.RESET) {
            pendingReset = submission
            return
        }
        // Actions with host callbacks are deferred to advance().
        textInput?.let {
            if (
                submission.command.action == InputActionId.EDIT_ESCAPE ||
                submission.command.action == InputActionId.EDIT_COMPLETE &&
                    !InputActions.editorTraversal(submission.command.key)
            ) {
                pendingTextAction = submission
                return
            }
            if (
                it.navigate != null &&
                    submission.command.action in
                        listOf(InputActionId.EDIT_UP, InputActionId.EDIT_DOWN)
            ) {
                pendingTextAction = submission
                return
            }
        }
        submission.execute(SearchControlInputSessionCommit(this))
    }

    private val viewport: Float
        get() = layout.textViewport

    internal fun measure(value: String): Float = label.computeTextWidth(value)

    // Shortens text with "..." while dropping whole code points. It returns an empty string when
    // even "..." does not fit, and the text unchanged when it already fits.
    private fun fit(text: String, width: Float): String {
        if (measure(text) <= width) return text
        if (measure("...") > width) return ""
        var end = text.length
        while (end > 0 && measure("${text.substring(0, end)}...") > width) {
            end = text.offsetByCodePoints(end, -1)
        }
        return "${text.substring(0, end)}..."
    }

    // Scrolls the visible slice so the caret stays in view. The start is first moved right until
    // the text up to the caret fits, then moved left as far as it still fits, and the end is then
    // extended while the slice fits.
    internal fun updateText() {
        editor.sync(data.currentSearch)
        visibleStart = minOf(visibleStart, editor.caret)
        while (visibleStart < editor.caret && measure(editor.text.substring(visibleStart, editor.caret)) > viewport) {
            visibleStart = editor.text.offsetByCodePoints(visibleStart, 1)
        }
        while (visibleStart > 0) {
            val previous = editor.text.offsetByCodePoints(visibleStart, -1)
            if (measure(editor.text.substring(previous, editor.caret)) > viewport) break
            visibleStart = previous
        }
        visibleEnd = visibleStart
        while (visibleEnd < editor.text.length) {
            val next = editor.text.offsetByCodePoints(visibleEnd, 1)
            if (measure(editor.text.substring(visibleStart, next)) > viewport) break
            visibleEnd = next
        }
        val visible = editor.text.substring(visibleStart, visibleEnd)
        if (visibleRun.text != visible) visibleRun = SearchControlLayout.textRun(visible, ::measure)
        // The placeholder appears only for an empty, unfocused field in a mode that shows the
        // clear control; otherwise at least a space keeps the label non-empty.
        label.text = if ((textInput == null || textInput.showClear) &&
            editor.text.isEmpty() && !data.searchFocused) {
            fit(I18n.text(placeholderKey), viewport)
        } else visible.ifEmpty { " " }
        clearLabel.text = if (textInput != null && !textInput.showClear || editor.text.isEmpty()) " " else "×"
        // The caret position is given relative to the input rectangle's left edge.
        nativeEntry.placeCaret(
            caretPrefixWidth,
            layout.textStartX - layout.input.x,
            layout.input.height
        )
    }

    // Writes the editor text back to the shared state. Only an actual change marks it dirty,
    // restarts idle, re-enables completion and resets the choice; the caret blink restarts either
    // way.
    private fun edited(before: String) {
        data.currentSearch = editor.text
        if (before != editor.text) {
            dirty = true
            idle = 0f
            suppressCompletion = false
            choice = 0
        }
        age = 0f
        updateText()
    }

    // Setting idle to .1 lets the next advance submit the cleared text without waiting.
    private fun clearSearch() {
        nativeEntry.discard()
        val before = editor.text
        editor.clear()
        edited(before)
        idle = .1f
    }

    // Refreshes the slice first so visibleStart and visibleRun match the current text before
    // mapping x to a character index.
    private fun hitCaret(x: Float): Int {
        updateText()
        return visibleStart + visibleRun.hit(layout.caretOffset(x, panel.getLeft()))
    }

    // Selects the token found by completionChoices and replaces it with the value plus a space,
    // keeping a leading '-'. Idle is preset so the result submits on the next advance.
    private fun complete(value: String) {
        if (!ownsTextInput()) return
        val before = editor.text
        editor.move(tokenStart)
        editor.move(tokenEnd, true)
        editor.replace((if (tokenExcluded) "-" else "") + value + ' ')
        edited(before)
        suppressCompletion = true
        idle = .1f
    }

    private fun completionChoices(): List<String> {
        // Completion is offered only in search mode, while focused, not suppressed and with no
        // selection.
        if (plainText || !data.searchFocused || suppressCompletion || editor.start != editor.end) return emptyList()
        val (start, end) = SearchQueryParser.completionRange(editor.text, editor.caret)
        tokenStart = start
        tokenEnd = end
        val token = editor.text.substring(start, editor.caret)
        // For a token "-#we" the '-' sets tokenExcluded, bare is "#we" and the lookup text is
        // "we".
        tokenExcluded = token.startsWith('-')
        val bare = token.drop(if (tokenExcluded) 1 else 0)
        val text = bare.drop(1).trim('"')
        return when (bare.firstOrNull()) {
            '#' -> data.tagSuggestions(text).take(6)
            '@' -> {
                // Source suggestions are matched by display name and by key. The special key is
                // inserted as @"vanilla", and other names have backslashes and quotes escaped
                // inside the quotes.
                data.knownModSources.map {
                    val name =
                        if (it.key == "__calvavo_vanilla__") "Vanilla 原版" else it.value
                    it.key to name
                }
                    .filter {
                        SearchMatcher.matches(text, it.second) ||
                            SearchMatcher.matches(text, it.first, true)
                    }
                    .map {
                        "@\"" +
                            (if (it.first == "__calvavo_vanilla__") "vanilla" else it.second)
                                .replace("\\", "\\\\")
                                .replace("\"", "\\\"") + '"'
                    }
                    .distinct()
                    .take(6)
            }
            else -> emptyList()
        }
    }

    private fun ensurePopupCurrent() {
        check(ownsControl()) { "search_popup_retired" }
    }

    // Refuses to run again while the popup is being prepared or closed, and stops for good once a
    // build has failed. A failure hides the popup, clears suggestions and is rethrown.
    internal fun updatePopup() {
        if (popupFailed || preparingPopup || closingPopup) return
        preparingPopup = true
        var failure: Throwable? = null
        try {
            updatePopupContent()
        } catch (error: Throwable) {
            failure = error
            popupFailed = true
            pendingCompletion = null
            suggestions = emptyList()
            suppressCompletion = true
            popup?.setOpacity(0f)
            // After cancellation the failed popup is handed to retiringPopup so cleanup can
            // unmount it.
            if (cancelled) {
                popup?.let {
                    retiringPopup = it
                    popup = null
                }
            }
            if (RefitSettings.dumpUiDiagnostics) {
                runCatching {
                    RFDebugLog.event("search_input", "completion_failed", mapOf("preparingPopup" to preparingPopup, "retained" to (popup != null || retiringPopup != null), "errorType" to error.javaClass.simpleName))
                }
            }
            throw error
        } finally {
            preparingPopup = false
            // Cleanup postponed while the popup was being prepared runs now.
            if (cancelled) runCatching { cancelInput() }.onFailure { cleanup ->
                failure?.addSuppressed(cleanup) ?: throw cleanup
            }
        }
    }

    // Any change in text, caret, anchor, focus, suppression, locale or tag vocabulary makes stored
    // suggestions and queued clicks stale.
    private fun completionStateKey(): List<Any?> =
        listOf(
            editor.text,
            editor.caret,
            editor.anchor,
            data.searchFocused,
            suppressCompletion,
            I18n.locale,
            data.tagSuggestionVersion
        )

    // Suggestions are recomputed only when the state key changed; otherwise the lines already
    // shown are reused.
    private fun updatePopupContent() {
        val key = completionStateKey()
        val changed = completionKey != key
        if (changed) {
            suggestions = completionChoices()
            completionKey = key
        }
        val lines = if (!changed) {
            shown?.lines.orEmpty()
        } else if (suggestions.isNotEmpty()) {
            suggestions.map {
                if (it.startsWith("#")) data.tagSuggestionLabel(it)
                else if (it == "@\"vanilla\"") "@" + I18n.text("source.vanilla") else it
            }
        } else if (!plainText && data.searchFocused && data.searchQuery().incomplete) {
            listOf(I18n.text("search.incomplete"))
        } else emptyList()
        // Keeps choice valid; with three suggestions and choice 5 it becomes 2, and with none it
        // becomes 0.
        choice = choice.coerceIn(0, (suggestions.size - 1).coerceAtLeast(0))
        val nextPresentation = CompletionPresentation(lines, panel.getWidth(), panel.getHeight())
        // A new presentation always unmounts the old popup first, then builds a new one if there
        // are lines.
        if (shown != nextPresentation) {
            popup?.let { retiringPopup = it }
            popup = null
            popupPresentation = null
            popupLabels = emptyList()
            retiringPopup?.let { retired ->
                closingPopup = true
                try {
                    NativePanelTree.unmount(popupHost, retired)
                    retiringPopup = null
                } finally {
                    closingPopup = false
                }
                // Each ensurePopupCurrent after a call into the UI tree throws if that call
                // cancelled this control, stopping the build.
                ensurePopupCurrent()
            }
            shown = nextPresentation
            if (lines.isNotEmpty()) {
                // Row height matches the panel height, which the click hit test relies on.
                val geometry = SearchControlLayout.completion(panel.getWidth(), panel.getHeight(), lines.size,
                    inset, minOf(inset, 4f * responsive.scale))
                val custom =
                    Global.getSettings()
                        .createCustom(geometry.frame.width, geometry.frame.height, object : BaseCustomUIPanelPlugin(), UiSurfacePart {
                            override val layerPriority = 30
                            override fun processInput(events: List<InputEventAPI>) {
                                if (popup?.plugin === this) observeCompletionInput(events)
                            }
                            override fun renderBelow(alphaMult: Float) {
                                if (!popupFailed && ownsControl() && inputAvailable()) {
                                    popup?.let { drawSurface(it, alphaMult, false) }
                                }
                            }
                        })
                popup = custom
                ensurePopupCurrent()
                popupHost.addComponent(custom)
                ensurePopupCurrent()
                // The popup must be a direct child of popupHost, or the build fails.
                check(NativePanelTree.isDirectChild(popupHost, custom)) { "search_popup_mount_unresolved" }
                popupPresentation =
                    NativePopupPresentation(
                        panel,
                        custom,
                        popupHost,
                        popupGap
                    )
                // Each line gets its own element, which is mounted only after its paragraph and
                // optional tooltip are ready.
                val created = mutableListOf<LabelAPI>()
                lines.forEachIndexed { index, line ->
                    val bounds = geometry.textHost(index)
                    val ownedHostBounds = bounds
                    val hostDraft = NativeControls.prepareElement(
                        custom,
                        ownedHostBounds.width,
                        ownedHostBounds.height
                    )
                    ensurePopupCurrent()
                    val host = hostDraft.element
                    Typography.apply(host, "search")
                    val paragraph = host.addPara(line, 0f)
                    // Lines wider than the row minus the text reserve are cut with "..." and get a
                    // tooltip with the full text.
                    val visibleLine = Typography.fitMeasured(
                        line,
                        (ownedHostBounds.width - textReserve).coerceAtLeast(1f),
                        "...",
                        SearchControlFittedMeasureFactory(paragraph)
                    )
                    paragraph.text = visibleLine
                    if (visibleLine != line) {
                        NativeControls.tooltip(
                            host,
                            host,
                            line,
                            panel.getWidth(),
                            TooltipMakerAPI.TooltipLocation.RIGHT
                        )
                    }
                    hostDraft.mount(custom, ownedHostBounds.x, ownedHostBounds.y)
                    ensurePopupCurrent()
                    created += paragraph
                }
                popupLabels = created
            }
        }
        // Placement and ordering are refreshed on every update, even when no rebuild happened.
        popupPresentation?.updatePlacementAndOrder()
        ensurePopupCurrent()
        // The chosen row is drawn white only when there are real suggestions; a hint line keeps
        // the accent colour.
        popupLabels.forEachIndexed { index, value ->
            value.setColor(
                if (index == choice && suggestions.isNotEmpty()) Color.WHITE
                else UiPalette.accent()
            )
        }
    }

    // Captures the editor, version, locale and popup state at click time; applyCompletionClick
    // applies the click only if all of them still match.
    private data class CompletionClick(
        val value: String,
        val text: String,
        val caret: Int,
        val anchor: Int,
        val reset: Long,
        val vocabulary: Long,
        val locale: String,
        val surface: CustomPanelAPI
    )
    // Equality of this value decides whether the popup is rebuilt; rowHeight takes the panel
    // height.
    private data class CompletionPresentation(val lines: List<String>, val width: Float, val rowHeight: Float)

    // Does nothing unless the popup is current, the field is focused and not suppressed, and the
    // suggestions still match the editor.
    private fun observeCompletionInput(events: List<InputEventAPI>) {
        if (popupFailed || !ownsControl() || !inputAvailable() || !data.searchFocused || suppressCompletion) return
        val surface = popup ?: return
        if (completionKey != completionStateKey()) return
        events.forEach {
            if (it.isConsumed || !it.isMouseEvent || !surface.contains(it.x, it.y)) return@forEach
            if (!NativePanelTree.isDirectChild(popupHost, surface)) return
            // The row is the distance below the popup top divided by the row height; with top 500,
            // y 470 and height 24 it is row 1.
            val index = ((surface.getTop() - it.y) / panel.getHeight()).toInt()
            if (it.isMouseMoveEvent && suggestions.isNotEmpty()) {
                choice = index.coerceIn(0, suggestions.lastIndex)
            }
            // Clicks are queued and applied on the next advance().
            if (it.isLMBDownEvent) suggestions.getOrNull(index)?.let { value ->
                pendingCompletion =
                    CompletionClick(
                        value,
                        editor.text,
                        editor.caret,
                        editor.anchor,
                        data.searchResetVersion,
                        data.tagSuggestionVersion,
                        I18n.locale,
                        surface
                    )
                completionEvent("queued")
            }
            // Every mouse event over the popup is consumed, so the field underneath does not also
            // react.
            it.consume()
        }
    }

    // The click is taken out of the queue before any check, so it is applied or rejected exactly
    // once.
    private fun applyCompletionClick() {
        val click = pendingCompletion ?: return
        pendingCompletion = null
        // Rejects the click if the popup, ownership, focus, versions, locale or editor text and
        // caret changed since it was queued, or if the value is no longer offered.
        if (
            popupFailed ||
            !ownsControl() ||
            !inputAvailable() ||
            !data.searchFocused ||
            click.surface !== popup ||
            !NativePanelTree.isDirectChild(popupHost, click.surface) ||
            click.reset != data.searchResetVersion ||
            click.vocabulary != data.tagSuggestionVersion ||
            click.locale != I18n.locale ||
            click.text != data.currentSearch ||
            click.text != editor.text ||
            click.caret != editor.caret ||
            click.anchor != editor.anchor ||
            click.value !in completionChoices()
        ) {
            completionEvent(
                "rejected",
                when {
                    click.vocabulary != data.tagSuggestionVersion -> "vocabulary_version"
                    click.locale != I18n.locale -> "locale"
                    else -> "owner_or_editor"
                }
            )
            return
        }
        // complete requires text focus, so focus is claimed first.
        claimFocus()
        complete(click.value)
        completionEvent(if (ownsTextInput()) "applied" else "rejected")
    }

    // Logs only when UI diagnostics are on, and logging errors are swallowed.
    private fun completionEvent(stage: String, reason: String = "current") {
        if (!RefitSettings.dumpUiDiagnostics) return
        runCatching {
            RFDebugLog.event(
                "search_input",
                "completion_$stage",
                mapOf(
                    "backend" to "TextFieldAPI",
                    "deferred" to true,
                    "geometryOwner" to "compiled-completion-tracks",
                    "reason" to reason,
                    "vocabularyVersion" to data.tagSuggestionVersion
                )
            )
        }
    }

    // Order matters: resets are synced before edits, queued clicks before focus reconciliation,
    // and typed text before queued actions and submission.
    override fun advance(amount: Float) {
        if (!enterPublishedInput(data)) return
        synchronizeReset()
        editor.sync(data.currentSearch)
        applyCompletionClick()
        reconcileFocus()
        age += amount
        idle += amount
        pullCommittedText()
        // Host escape runs cancel and releases focus unless told to keep it; confirm runs unless
        // confirmOnEnter is false; up and down navigate by -1 or 1.
        pendingTextAction?.let {
            pendingTextAction = null
            it.execute { command ->
                if (command.action == InputActionId.EDIT_ESCAPE) {
                    textInput?.cancel?.invoke()
                    if (textInput?.escapeKeepsFocus != true) releaseFocus()
                } else if (
                    command.action != InputActionId.EDIT_UP &&
                        command.action != InputActionId.EDIT_DOWN
                ) {
                    if (textInput?.confirmOnEnter != false) textInput?.confirm?.invoke()
                } else {
                    textInput?.navigate?.invoke(if (command.action == InputActionId.EDIT_UP) -1 else 1)
                }
                true
            }
        }
        // Host callbacks may cancel this control, so nothing more runs once that happens.
        if (cancelled) return
        pendingReset?.let {
            pendingReset = null
            // After the reset callback the new text counts as submitted, and the native entry is
            // blurred when the state ended unfocused.
            it.execute {
                pendingCompletion = null
                reset()
                dirty = false
                submitted = submissionKey()
                editor.sync(data.currentSearch)
                nativeEntry.discard()
                if (!data.searchFocused) nativeEntry.blur()
                true
            }
        }
        // Submit only after the text has been idle briefly.
        if (dirty && idle >= .1f) {
            dirty = false
            val query = submissionKey()
            // submitted is read again after changed(), since the callback may itself change the
            // search text.
            if (query != submitted) {
                submitted = query
                changed()
                submitted = submissionKey()
            }
        }
        // The popup is refreshed only while the control still owns the editor.
        if (cancelled || !ownsControl()) return
        updateText()
        updatePopup()
    }

    override fun processInput(events: List<InputEventAPI>) {
        if (!enterPublishedInput(data)) return
        // The native entry observes the batch before handling (false) and again afterwards in
        // finally (true), even when handling throws.
        nativeEntry.observeInput(events, false)
        try {
            synchronizeReset()
            editor.sync(data.currentSearch)
            observeCompletionInput(events)
            // A queued completion click ends handling for this batch so no other event moves the
            // caret first.
            if (pendingCompletion != null) return
            reconcileFocus()
            pullCommittedText()
            events.forEach { event ->
                if (event.isConsumed) return@forEach
                val inside = panel.contains(event.x, event.y)
                val popupHit = popup?.contains(event.x, event.y) == true
                // A press outside both the field and the popup drops focus unless the host asks to
                // keep it at that point.
                if (event.isMouseDownEvent && !inside && !popupHit) {
                    val retain = textInput?.retainFocusAt?.invoke(event.x, event.y) == true
                    if (!retain) {
                        releaseFocus()
                        dragging = false
                        suppressCompletion = true
                    }
                }
                if (event.isLMBDownEvent && inside) {
                    claimFocus()
                    // The clear area is converted from layout offsets to screen coordinates
                    // relative to the panel's top-left corner.
                    val clearBounds =
                        UiGeometryCoordinates.fromTopLeft(panel.getLeft(), panel.getTop(), layout.clear)
                    val clearHit =
                        (textInput == null || textInput.showClear) &&
                            RectGeometry.contains(clearBounds, event.x, event.y)
                    if (clearHit) clearSearch()
                    else {
                        // Shift extends the selection from the anchor; the press also starts a
                        // drag selection.
                        editor.move(hitCaret(event.x), event.isShiftDown)
                        dragging = true
                        suppressCompletion = false
                    }
                    event.consume()
                    age = 0f
                    return@forEach
                }
                // Right-clicking clears the text only in search mode.
                if (textInput == null && event.isRMBDownEvent && inside) {
                    clearSearch()
                    event.consume()
                    return@forEach
                }
                if (event.isMouseUpEvent) dragging = false
                if (event.isMouseMoveEvent && dragging && data.searchFocused) {
                    editor.move(hitCaret(event.x), true)
                    event.consume()
                    return@forEach
                }
                val input = KeyInput.read(event) ?: return@forEach
                reconcileFocus()
                // Lets a focused text field trigger a borrowed panel reset when the key resolves
                // to RESET in the panel scope.
                if (
                    ownsTextInput() &&
                        sharedPanelReset != null &&
                        InputActions.catalog
                            .resolve(input, listOf(InputScope.PANEL)) { it == InputActionId.RESET } != null &&
                        sharedPanelReset?.trigger(
                            ActionInvocation(ActionOrigin.KEYBOARD, key = input)
                        ) ==
                            true
                ) {
                    event.consume()
                    return@forEach
                }
                if (
                    inputSession.dispatch(
                        input,
                        ActionInvocation(ActionOrigin.KEYBOARD, key = input)
                    )
                ) {
                    event.consume()
                } else if (input.edge == KeyEdge.DOWN && ownsTextInput() && !event.isModifierKey) {
                    if (
                        event.isCtrlDown ||
                            event.isAltDown ||
                            Character.isISOControl(event.eventChar)
                    ) {
                        if (textInput?.consumeUnhandledKeys == true) event.consume()
                    } else {
                        nativeEntry.append(event.eventChar)
                        pullCommittedText()
                        event.consume()
                    }
                } else if (textInput?.consumeUnhandledKeys == true && ownsTextInput()) event.consume()
            }
        } finally {
            nativeEntry.observeInput(events, true)
        }
    }

    // Does nothing without text focus. Paste goes through acceptCommittedText, so it is truncated
    // and checked like typed text.
    internal fun applyEdit(action: InputActionId, input: KeyInput) {
        if (!ownsTextInput()) return
        if (action == InputActionId.EDIT_PASTE) {
            (runCatching { Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String }
                .getOrNull())?.let(::acceptCommittedText)
            return
        }
        val before = editor.text
        val ctrl = (input.modifiers and 1) != 0
        val shift = (input.modifiers and 4) != 0
        when (action) {
            InputActionId.EDIT_ESCAPE -> {
                // Escape clears non-empty text first; a second escape on empty text releases
                // focus.
                if (editor.text.isNotEmpty()) clearSearch() else releaseFocus()
                suppressCompletion = true
            }
            // Moves the choice with wraparound, but only while the suggestions match the editor;
            // with three suggestions, up from 0 gives (0 + 2) % 3 = 2.
            InputActionId.EDIT_UP,
            InputActionId.EDIT_DOWN ->
                if (completionKey == completionStateKey()) choice =
                    (choice +
                        if (action == InputActionId.EDIT_UP) suggestions.size - 1 else 1) %
                        suggestions.size
            // With suggestions the chosen one is completed; without any, the key releases focus.
            InputActionId.EDIT_COMPLETE ->
                if (suggestions.isNotEmpty()) {
                    if (completionKey == completionStateKey()) complete(suggestions[choice])
                } else releaseFocus()
            InputActionId.EDIT_LEFT -> editor.step(-1, ctrl, shift)
            InputActionId.EDIT_RIGHT -> editor.step(1, ctrl, shift)
            InputActionId.EDIT_HOME -> editor.move(0, shift)
            InputActionId.EDIT_END -> editor.move(editor.text.length, shift)
            InputActionId.EDIT_BACK -> if (shift) editor.clear() else editor.delete(true, ctrl)
            InputActionId.EDIT_DELETE -> editor.delete(false, ctrl)
            InputActionId.EDIT_ALL -> editor.selectAll()
            // Cut removes the selection only when the clipboard write succeeded and the field
            // still has text focus.
            InputActionId.EDIT_COPY,
            InputActionId.EDIT_CUT ->
                if (editor.selected.isNotEmpty()) {
                    val copied =
                        runCatching {
                                Toolkit.getDefaultToolkit()
                                    .systemClipboard
                                    .setContents(StringSelection(editor.selected), null)
                            }
                            .isSuccess
                    if (!ownsTextInput()) return
                    if (copied && action == InputActionId.EDIT_CUT && ownsTextInput()) editor.replace("")
                }
            else -> error("non_editor_action")
        }
        edited(before)
    }

    // Saves and restores all GL attributes, so the fill and border state does not leak into later
    // rendering.
    private fun drawSurface(surface: UIComponentAPI, alpha: Float, focused: Boolean) {
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS)
        try {
            GL11.glDisable(GL11.GL_TEXTURE_2D)
            GL11.glEnable(GL11.GL_BLEND)
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA)
            val fill = UiPalette.searchSurface()
            GL11.glColor4f(
                fill.red / 255f,
                fill.green / 255f,
                fill.blue / 255f,
                alpha
            )
            GL11.glRectf(
                surface.getLeft(),
                surface.getBottom(),
                surface.getRight(),
                surface.getTop()
            )
            val border = UiPalette.searchBorder(focused)
            GL11.glColor4f(
                border.red / 255f,
                border.green / 255f,
                border.blue / 255f,
                alpha
            )
            drawBorder(surface.getLeft(), surface.getBottom(), surface.getRight(), surface.getTop())
        } finally {
            GL11.glPopAttrib()
        }
    }

    // Draws the field surface, then a translucent selection box clamped to the visible slice when
    // focused with a selection.
    override fun renderBelow(alphaMult: Float) {
        if (!constructionComplete || !ownsControl()) return
        drawSurface(panel, alphaMult, data.searchFocused)
        if (!data.searchFocused || editor.start == editor.end) return
        val start = editor.start.coerceIn(visibleStart, visibleEnd)
        val end = editor.end.coerceIn(visibleStart, visibleEnd)
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS)
        try {
            GL11.glDisable(GL11.GL_TEXTURE_2D)
            GL11.glEnable(GL11.GL_BLEND)
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA)
            val selected = UiPalette.control().bright
            GL11.glColor4f(
                selected.red / 255f,
                selected.green / 255f,
                selected.blue / 255f,
                alphaMult * 0.35f
            )
            val previousLeft = layout.selectionX(panel.getLeft(), visibleRun.x(start - visibleStart))
            val previousBottom = panel.getTop() - layout.input.y - layout.input.height
            val previousRight = layout.selectionX(panel.getLeft(), visibleRun.x(end - visibleStart))
            GL11.glRectf(previousLeft, previousBottom, previousRight, panel.getTop() - layout.input.y)
        } finally {
            GL11.glPopAttrib()
        }
    }

    // Draws a one-pixel vertical line centred on the input row, half a text height above and
    // below, capped by the input height.
    internal fun renderCaret(alphaMult: Float) {
        if (!caretVisible) return
        val x = layout.selectionX(panel.getLeft(), caretPrefixWidth)
        val y = panel.getTop() - layout.input.y - layout.input.height / 2f
        val caretHeight = minOf(label.computeTextHeight("Hg"), layout.input.height) / 2f
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS)
        try {
            GL11.glDisable(GL11.GL_TEXTURE_2D)
            GL11.glEnable(GL11.GL_BLEND)
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA)
            val accent = UiPalette.accent()
            GL11.glColor4f(
                accent.red / 255f,
                accent.green / 255f,
                accent.blue / 255f,
                alphaMult
            )
            GL11.glLineWidth(1f)
            GL11.glBegin(GL11.GL_LINES)
            GL11.glVertex2f(x, y - caretHeight)
            GL11.glVertex2f(x, y + caretHeight)
            GL11.glEnd()
        } finally {
            GL11.glPopAttrib()
        }
    }
}
