/*
 * Mounts a single-line search field, with an optional search button, into a host panel, and shows
 * matching items in a popup placed next to it. Owner calls such as text, submit, update, complete,
 * replaceText and resize run on the creating thread and change a QueryViewState. User actions
 * become Command entries that are deferred and then executed in advance, which first checks that
 * each command still matches the current query revision and generation. Flags for preparation and
 * popup closing block re-entrant native changes, and qualified() controls all input. Failures are
 * recorded and pause the view through deactivate; reactivate recovers it and close retires it.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.Fonts
import com.fs.starfarer.api.ui.LabelAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import kotlin.math.nextUp
import calvavo.api.diagnostics.DiagnosticContext
import calvavo.api.diagnostics.DiagnosticEventRef
import calvavo.api.ui.ItemAction
import calvavo.api.ui.ItemActionKind
import calvavo.api.ui.ItemCard
import calvavo.api.ui.ItemScrollState
import calvavo.api.ui.ItemSnapshot
import calvavo.api.ui.ItemViewHandle
import calvavo.api.ui.ItemViewMountException
import calvavo.api.ui.ItemViewOwner
import calvavo.api.ui.QueryActivation
import calvavo.api.ui.QueryCandidates
import calvavo.api.ui.QueryMountException
import calvavo.api.ui.QueryText
import calvavo.api.ui.QueryViewHandle
import calvavo.api.ui.QueryViewOwner
import calvavo.api.ui.SecondaryActivation
import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiInputAdmission
import calvavo.api.ui.UiUpdateStatus
import calvavo.diagnostics.RFDebugLog
import calvavo.game.ui.NativeControls
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.NativePopupPresentation
import calvavo.game.ui.contains
import calvavo.game.ui.getChildrenCopy
import calvavo.game.ui.height
import calvavo.game.ui.left
import calvavo.game.ui.top
import calvavo.game.ui.width
import calvavo.geometry.LayoutRect
import calvavo.geometry.RectGeometry
import calvavo.localization.I18n
import calvavo.search.SearchInputState
import calvavo.ui.input.InputSession
import calvavo.ui.input.InputSubmission
import calvavo.ui.input.UiSurfacePart
import calvavo.ui.layout.FilterGroupLayout
import calvavo.ui.layout.ItemCardLayout
import calvavo.ui.layout.ItemTableLayout
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.QueryViewLayout
import calvavo.ui.layout.ResponsiveMetrics

/**
 * The constructor is private, so instances come only from mount, which creates the root panel
 * before anything else reads it. owner and contentActive are set to null by close, and budget and
 * visible are replaced only by resize after it validates them.
 */
class MountedQueryView private constructor(
    private val host: UIPanelAPI,
    private var budget: UiBudget,
    private var visible: UiBudget,
    private var owner: QueryViewOwner?,
    initial: String,
    private val maximumHeight: Float,
    private var diagnostics: DiagnosticContext?,
    private val showSubmitButton: Boolean,
    private var contentActive: (() -> Boolean)?
) : BaseCustomUIPanelPlugin(), UiSurfacePart {
    /**
     * kind is "submit", "activate" or "dismiss". revision and generation are captured at queue
     * time, so advance can drop a command whose query or state generation has moved on since then.
     * Only activate commands carry an action.
     */
    private data class Command(
        val kind: String,
        val revision: Long,
        val generation: Long,
        val action: ItemAction? = null
    )

    /**
     * Every public entry point compares the current thread against this one, and either returns
     * WRONG_THREAD or fails a check.
     */
    private val thread = Thread.currentThread()
    /**
     * The SearchControl writes typed text into draft. The text only becomes the committed query in
     * state when syncDraft, replace or restart folds it in.
     */
    private val draft = SearchInputState().apply { currentSearch = initial }
    private val state = QueryViewState(initial)
    /**
     * Computed once from the screen size at construction. resize changes budgets but never
     * recomputes these metrics.
     */
    private val metrics = ResponsiveMetrics.forScreen(
        Global.getSettings().screenWidth,
        Global.getSettings().screenHeight
    )
    /**
     * Assigned only inside mount. Because failures can happen before assignment, cleanup and
     * qualification paths test ::panel.isInitialized first.
     */
    lateinit var panel: CustomPanelAPI
        private set
    /**
     * Holds the first failure reference recorded since the last reactivate or close. Later
     * failures do not overwrite it.
     */
    internal var failureReference: DiagnosticEventRef? = null
        private set
    /**
     * These flags are set while a multi-step native change is in progress. qualified() and advance
     * stay inert during that time, and re-entrant presentation, resize or close fails its check
     * instead of interleaving.
     */
    private var preparingRoot = false
    private var preparingContent = false
    private var preparingPopup = false
    private var closingPopup = false
    /**
     * editor and buttons are children of panel. popup is a direct child of host, so it can extend
     * outside the query row, and items lives inside popup.
     */
    private var editor: SearchControl? = null
    private var buttons: FilterRow? = null
    private var popup: FilterRow? = null
    private var items: ItemViewHandle? = null
    /**
     * Records whether the current popup was built for a table. present rebuilds the popup when the
     * incoming candidates switch between table and card form.
     */
    private var tableResults = false
    private var presentation: NativePopupPresentation? = null
    private var popupPlan: QueryViewLayout.Popup? = null
    /**
     * Incremented for every snapshot handed to the item view. Item actions must echo the latest
     * value, so a click on an outdated render is rejected.
     */
    private var renderRevision = 0L
    /**
     * Set by deactivate and by availability failures, and cleared only by reactivate. While it is
     * set, advance, qualified() and hasActiveContent all report inactive.
     */
    private var paused = false
    private var inputEnabled = true
    private var presentationVisible = true
    /**
     * Set by safeDeactivate. It makes replaceText return FAILED and makes the next reactivate
     * rebuild the editor from scratch.
     */
    private var presentationFailed = false
    internal var closed = false
    /**
     * closed turns true at the start of close. closeComplete turns true only after cleanup
     * succeeds, so a close that threw can be called again to finish.
     */
    private var closeComplete = false
    /**
     * Together with blurPending, this gives focus loss one advance call of grace before the
     * results are dismissed.
     */
    private var wasFocused = false
    private var blurPending = false
    /**
     * Accumulates advance amounts since the last text edit, and is used to delay the queryChanged
     * notification.
     */
    private var elapsed = 0f
    /**
     * True while text is replaced programmatically. syncDraft and the public mutators ignore the
     * draft changes the editor makes in that window.
     */
    private var changingText = false
    private var changedPending = false
    /**
     * The completion ticket is issued only after an ACTIVATE action. complete() accepts exactly
     * this object, and only while completionGeneration still equals the state generation.
     */
    private var completion: QueryActivation? = null
    private var completionGeneration = -1L
    /**
     * A submission the input session rejects is kept here, but only if nothing is already held.
     * advance executes whatever is held once the view qualifies again.
     */
    private var pending: InputSubmission<Command>? = null
    private val input = InputSession<Command>(
        enqueue = { submission -> if (pending == null) pending = submission },
        available = { qualified() }
    )
    /**
     * The count footer element and its label inside the popup. When the popup bounds change, they
     * are resized in place rather than rebuilt.
     */
    private var countTip: TooltipMakerAPI? = null
    private var countLabel: LabelAPI? = null

    fun isEnabled(): Boolean = !closed && inputEnabled

    fun isVisible(): Boolean = !closed && presentationVisible

    /**
     * Does nothing if the view is closed or the value is unchanged. Otherwise it reapplies
     * availability, which can discard queued work when input becomes disabled.
     */
    fun setEnabled(value: Boolean) {
        check(onThread())
        if (closed || inputEnabled == value) return
        inputEnabled = value
        synchronizeAvailability()
        event("availability", "enabled")
    }

    /**
     * Collects failures from both the availability sync and the opacity change, so the opacity is
     * still applied when the sync throws. The first failure is then rethrown through
     * availabilityFailures.
     */
    fun setVisible(value: Boolean) {
        check(onThread())
        if (closed || presentationVisible == value) return
        presentationVisible = value
        val failures = mutableListOf<Throwable>()
        runCatching { synchronizeAvailability() }.exceptionOrNull()?.let(failures::add)
        runCatching { panel.opacity = if (presentationVisible) 1f else 0f }
            .exceptionOrNull()?.let(failures::add)
        availabilityFailures(failures)
        event("availability", "visible")
    }

    /**
     * When input is fully enabled, or the view is only paused, just the button's input flag is
     * updated, and reactivate resets the rest later. A view that is hidden or disabled while not
     * paused instead drops all queued intent, restarts the query state, suspends the editor and
     * closes the popup.
     */
    private fun synchronizeAvailability() {
        val enabled = inputEnabled && presentationVisible && !paused
        // For example, inputEnabled true, presentationVisible false and paused false give enabled
        // false and not paused, so execution falls through to the full teardown below.
        if (enabled || paused) {
            buttons?.setInputEnabled(enabled)
            return
        }
        pending = null
        completion = null
        changedPending = false
        blurPending = false
        wasFocused = false
        state.restart()
        val failures = mutableListOf<Throwable>()
        runCatching { buttons?.setInputEnabled(false) }.exceptionOrNull()?.let(failures::add)
        runCatching { editor?.suspendInput() }.exceptionOrNull()?.let(failures::add)
        runCatching { closePopup() }.exceptionOrNull()?.let(failures::add)
        availabilityFailures(failures)
    }

    /**
     * Throws the first failure with the others attached as suppressed. The identity filter skips
     * the first instance itself, because Throwable.addSuppressed rejects self-suppression. Setting
     * paused first stops advance from acting on a half-synchronized view.
     */
    private fun availabilityFailures(failures: List<Throwable>) {
        failures.firstOrNull()?.let { first ->
            failures.drop(1).filter { it !== first }.forEach(first::addSuppressed)
            paused = true
            recordFailure(first)
            throw first
        }
    }

    /**
     * Every term must hold. An exception from the owner's inputAdmission becomes null through
     * getOrNull and counts as not allowed, so a failing owner blocks input instead of throwing
     * into the UI.
     */
    internal fun qualified(): Boolean =
        inputEnabled &&
            presentationVisible &&
            !preparingContent &&
            !preparingRoot &&
            ownerQualified() &&
            runCatching { owner?.inputAdmission() }.getOrNull() == UiInputAdmission.ALLOWED

    /**
     * Uses the contentActive delegate when one was given, otherwise the owner's answer, and also
     * requires the root panel to still be mounted under host. Any exception counts as inactive.
     */
    internal fun hasActiveContent(): Boolean =
        !closed &&
            !paused &&
            ::panel.isInitialized &&
            runCatching {
                // Because the elvis operator binds tighter than ==, a null delegate result falls
                // back to the owner, and a null owner compares unequal to true.
                val activeDelegate = contentActive?.invoke() ?: owner?.isContentActive() == true
                activeDelegate && NativePanelTree.isMountedUnder(host, panel)
            }.getOrDefault(false)

    /**
     * Unlike hasActiveContent, this always asks the owner and ignores the contentActive delegate,
     * so input admission follows the owner even when content activity is decided elsewhere.
     */
    private fun ownerQualified(): Boolean =
        !closed &&
            !paused &&
            ::panel.isInitialized &&
            runCatching {
                owner?.isContentActive() == true &&
                    NativePanelTree.isMountedUnder(host, panel)
            }.getOrDefault(false)

    private fun onThread(): Boolean = Thread.currentThread() === thread

    /**
     * Turns a budget into a LayoutRect. resize compares these rects to detect unchanged geometry.
     */
    private fun rect(value: UiBudget) =
        LayoutRect(
            x = value.x,
            y = value.y,
            width = value.width,
            height = value.height
        )

    /**
     * Both budgets must lie within the host's own local bounds, and the input budget must lie
     * within the visible budget. Otherwise require throws an IllegalArgumentException before
     * anything is mutated.
     */
    private fun validate(value: UiBudget, max: UiBudget) {
        val contained =
            RectGeometry.inside(rect(value), LayoutRect(0f, 0f, host.position.width, host.position.height)) &&
                RectGeometry.inside(
                    rect(max),
                    LayoutRect(0f, 0f, host.position.width, host.position.height)
                ) &&
                RectGeometry.inside(rect(value), rect(max))
        require(contained) { "query_host_budget_invalid" }
    }

    /**
     * Builds one diagnostic record from the current state. lastPointerRegion takes the last native
     * input entry that has numeric coordinates and classifies it as the results popup, the query
     * panel or outside; anything that fails to parse becomes "unknown".
     */
    private fun event(stage: String, reason: String = "owner") {
        val nativeInput = editor?.nativeEntry?.diagnosticFields()
        val lastPointerRegion =
            (nativeInput
                ?.get("lastInput") as? List<*>)
                ?.filterIsInstance<Map<*, *>>()
                ?.lastOrNull { it["x"] is Number }
                ?.let { event ->
                    runCatching {
                        val x = (event["x"] as Number).toFloat()
                        val y = (event["y"] as Number).toFloat()
                        when {
                            popup?.let { it.panel.contains(x, y) } == true -> "results"
                            ::panel.isInitialized &&
                                panel.contains(x, y) -> "query"

                            else -> "outside"
                        }
                    }.getOrDefault("unknown")
                }
        // The outcome field is "failure" for the failed stage, "fallback" for budget_unavailable,
        // and "success" for every other stage.
        RFDebugLog.diagnostic(
            "query_view",
            "application",
            RFDebugLog.lifecycle(this, "query"),
            "embedded",
            stage,
            if (stage == "failed") "failure" else if (stage == "budget_unavailable") "fallback" else "success",
            reason,
            mapOf(
                "queryRevision" to state.query.revision,
                "datasetRevision" to state.candidates?.snapshot?.revision,
                "items" to state.candidates?.snapshot?.items?.size,
                "total" to state.candidates?.totalCount,
                "side" to popupPlan?.side?.name,
                "enterSubmit" to false,
                "submitControl" to if (showSubmitButton) "built-in" else "caller",
                "inputWidth" to budget.width,
                "inputHeight" to budget.height,
                "visibleWidth" to visible.width,
                "visibleHeight" to visible.height,
                "maximumResultsHeight" to maximumHeight,
                "popupWidth" to popupPlan?.bounds?.width,
                "popupHeight" to popupPlan?.bounds?.height,
                "countPlacement" to popupPlan?.let { "footer" },
                "countHeight" to popupPlan?.content?.count?.height,
                "countY" to popupPlan?.content?.count?.y,
                "bodyHeight" to popupPlan?.content?.results?.height,
                "bodyY" to popupPlan?.content?.results?.y,
                "preparingRoot" to preparingRoot,
                "preparingContent" to preparingContent,
                "preparingPopup" to preparingPopup,
                "closingPopup" to closingPopup,
                "rootReturned" to ::panel.isInitialized,
                "logicalFocus" to draft.searchFocused,
                "nativeInput" to nativeInput,
                "lastPointerRegion" to lastPointerRegion,
                "enabled" to inputEnabled,
                "visible" to presentationVisible,
                "active" to (!paused && !closed)
            ),
            diagnostics
        )
    }

    /**
     * The button width is measured from the localized label in the small default font, and only
     * when the button is shown; otherwise it is 0. The returned cells hold the editor at index 0
     * and, when shown, the button at index 1.
     */
    private fun editorCells(value: UiBudget): List<LayoutRect> {
        val label = I18n.text("query.search")
        val buttonWidth = if (showSubmitButton) {
            FilterGroupLayout.minimumWidth(
                listOf(label),
                value.height,
                { text: String -> Global.getSettings().computeStringWidth(text, Fonts.DEFAULT_SMALL) }
            )
        } else {
            0f
        }
        return QueryViewLayout.row(
            value.width,
            value.height,
            buttonWidth,
            metrics.rowHeight * 2f,
            metrics.buttonGap,
            showSubmitButton
        )
    }

    /**
     * The default ensureCurrent only checks that the view is not closed, while mount passes a
     * stricter check that also tests owner activity. It runs between native steps, because each
     * step can trigger callbacks that retire the view.
     */
    private fun createEditor(ensureCurrent: () -> Unit = { check(!closed) { "query_preparation_retired" } }) {
        val cells = editorCells(budget)
        // Escape closes an open popup and otherwise blurs the editor. Movement keys move the
        // highlight. Pointer hits on either the query panel or the popup count as inside, so
        // clicking a result does not look like leaving the field.
        val options = TextInputOptions(
            Int.MAX_VALUE,
            "search",
            cancel = { if (popup != null) dismissResults("escape") else editor?.blurInput() },
            showClear = true,
            escapeKeepsFocus = true,
            navigate = { delta ->
                state.navigate(delta)
                refreshHighlight()
            },
            consumeUnhandledKeys = true,
            retainFocusAt = { x, y ->
                panel.contains(x, y) || popup?.let { it.panel.contains(x, y) } == true
            }
        )
        // The SearchControl edits draft directly and does not notify this class of text changes.
        // Those changes reach state only when syncDraft runs.
        editor = SearchControl(
            panel,
            cells[0].width,
            cells[0].height,
            draft,
            {},
            placeholderKey = "query.placeholder",
            metrics = metrics,
            contentActive = ::hasActiveContent,
            canInteract = ::qualified,
            textInput = options,
            inputAdmission = { runCatching { owner?.inputAdmission() }.getOrNull() ?: UiInputAdmission.BLOCKED },
            changed = {}
        )
        ensureCurrent()
        editor!!.panel.position.inTL(cells[0].x, cells[0].y)
        ensureCurrent()
        // The button is created only after the editor has been placed. Its cell exists only when
        // showSubmitButton is true.
        if (showSubmitButton) createSubmit(cells[1], ensureCurrent)
    }

    /**
     * The button click queues a "submit" command instead of calling the owner, so the submission
     * runs in advance after its revision and generation checks.
     */
    private fun createSubmit(cell: LayoutRect, ensureCurrent: () -> Unit) {
        buttons = FilterRow(
            panel,
            cell.width,
            cell.height,
            host,
            false,
            contentActive = { hasActiveContent() },
            canInteract = { qualified() }
        )
        ensureCurrent()
        val row = checkNotNull(buttons)
        row.panel.position.inTL(cell.x, cell.y)
        ensureCurrent()
        row.renderButton(
            LayoutRect(0f, 0f, cell.width, cell.height),
            FilterRow.ButtonSpec(I18n.text("query.search"))
        ) { queue("submit") }
        ensureCurrent()
    }

    /**
     * syncDraft runs first, so the command captures the revision of the text currently on screen.
     * If the user typed and then clicked, the click carries the revision of the new text.
     */
    private fun queue(kind: String, action: ItemAction? = null) {
        syncDraft()
        input.defer(Command(kind, state.query.revision, state.generation, action))
        if (kind == "activate") event("activation_queued")
    }

    /**
     * Acts only when state.edited reports the draft as a new edit. It drops queued work and the
     * completion ticket, restarts the elapsed timer, marks the owner notification as pending and
     * closes the popup, because the shown results belong to the old text. It is skipped while
     * changingText is set, since programmatic replacement commits through state.replace instead.
     */
    private fun syncDraft() {
        if (changingText) return
        if (!state.edited(draft.currentSearch)) return
        pending = null
        completion = null
        elapsed = 0f
        changedPending = true
        buttons?.invalidatePendingInput()
        closePopup()
        event("query_changed")
    }

    /**
     * Returns the committed query after folding in any typed draft, so the revision it returns
     * matches what submit will accept.
     */
    fun text(): QueryText {
        check(onThread())
        syncDraft()
        return state.query
    }

    /**
     * Returns APPLIED only when the view qualifies, no popup work is in progress, the revision
     * matches the current query and nothing other than a dismiss is held. A held dismiss is
     * dropped because submitting supersedes it.
     */
    fun submit(queryRevision: Long): UiUpdateStatus {
        if (!onThread()) return UiUpdateStatus.WRONG_THREAD
        if (closed) return UiUpdateStatus.CLOSED
        if (changingText) return UiUpdateStatus.STALE
        syncDraft()
        val admitted =
            qualified() &&
                !preparingPopup &&
                !closingPopup &&
                queryRevision == state.query.revision
        if (!admitted) return UiUpdateStatus.STALE
        if (pending?.command?.kind == "dismiss") pending = null
        if (pending != null) return UiUpdateStatus.STALE
        return if (input.defer(Command("submit", queryRevision, state.generation))) {
            UiUpdateStatus.APPLIED
        } else {
            UiUpdateStatus.STALE
        }
    }

    /**
     * Ignored rather than failing when input is not qualified or text is being replaced.
     */
    fun focus() {
        check(onThread())
        if (changingText || !qualified()) return
        editor?.focusInput()
    }

    /**
     * Empties the draft, commits that as an edit through syncDraft, and then dismisses results
     * with reason "clear".
     */
    fun clear() {
        check(onThread())
        if (changingText || !qualified()) return
        draft.reset()
        syncDraft()
        dismissResults("clear")
    }

    /**
     * Accepts only the exact activation object produced by the last ACTIVATE, and only in the same
     * state generation. Any other activation, or any edit that restarted the state, returns STALE.
     */
    fun complete(activation: QueryActivation, text: String): UiUpdateStatus {
        if (!onThread()) return UiUpdateStatus.WRONG_THREAD
        if (closed) return UiUpdateStatus.CLOSED
        if (changingText) return UiUpdateStatus.STALE
        syncDraft()
        val admitted =
            qualified() &&
                completion === activation &&
                completionGeneration == state.generation
        if (!admitted) {
            event("completion_rejected", "qualification_or_ticket")
            return UiUpdateStatus.STALE
        }
        // A line break would not fit a single-line field, so require rejects it with an
        // IllegalArgumentException instead of returning a status.
        require(text.none { it == '\n' || it == '\r' }) {
            "completion_requires_single_line"
        }
        return replaceEditorText(text, releaseFocus = true)
    }

    /**
     * Unlike complete, this keeps the editor's focus and needs no ticket. The revision is compared
     * after syncDraft, so a user edit made since the caller read the text returns STALE, and so
     * does native text input that has not yet been applied.
     */
    fun replaceText(
        expectedQueryRevision: Long,
        text: String
    ): UiUpdateStatus {
        if (!onThread()) return UiUpdateStatus.WRONG_THREAD
        if (closed) return UiUpdateStatus.CLOSED
        if (presentationFailed) return UiUpdateStatus.FAILED
        if (changingText || preparingPopup || closingPopup || !qualified()) {
            return UiUpdateStatus.STALE
        }
        require(text.none { it == '\n' || it == '\r' }) {
            "query_replacement_requires_single_line"
        }
        // Any exception thrown here or inside the replacement deactivates the view and reports
        // FAILED instead of propagating.
        return runCatching {
            syncDraft()
            if (
                expectedQueryRevision != state.query.revision ||
                !qualified() ||
                editor?.hasPendingTextInput() != false
            ) {
                return@runCatching UiUpdateStatus.STALE
            }
            replaceEditorText(text, releaseFocus = false)
        }.getOrElse { failure ->
            safeDeactivate(failure)
            UiUpdateStatus.FAILED
        }
    }

    /**
     * changingText covers the whole replacement, so neither syncDraft nor other entry points treat
     * the editor's own draft write as a user edit. The popup is closed first, because its results
     * describe the old text.
     */
    private fun replaceEditorText(
        text: String,
        releaseFocus: Boolean
    ): UiUpdateStatus {
        changingText = true
        try {
            val active = editor ?: return UiUpdateStatus.FAILED
            closePopup()
            if (closed) return UiUpdateStatus.CLOSED
            // closePopup runs cleanup callbacks that could close the view or retire the editor, so
            // the editor captured before that call must still be the current one.
            if (!qualified() || editor !== active) return UiUpdateStatus.STALE
            if (releaseFocus) {
                active.completeText(text)
            } else if (!active.replaceText(text)) {
                return UiUpdateStatus.STALE
            }
            if (closed) return UiUpdateStatus.CLOSED
            check(qualified() && editor === active) {
                "query_replacement_retired"
            }
            // Commits the text the editor actually wrote into draft as the new query, and clears
            // every queued intent that referred to the old revision.
            state.replace(draft.currentSearch)
            pending = null
            completion = null
            changedPending = false
            blurPending = false
            elapsed = 0f
            // Resets the focus memory to the editor's real native focus. Otherwise the next
            // advance would read a blur caused by completion as focus loss and dismiss the
            // results.
            wasFocused = draft.searchFocused && active.nativeEntry.ownsFocus
            buttons?.invalidatePendingInput()
            event(if (releaseFocus) "completed" else "text_replaced")
            return UiUpdateStatus.APPLIED
        } catch (failure: Throwable) {
            safeDeactivate(failure)
            return UiUpdateStatus.FAILED
        } finally {
            changingText = false
        }
    }

    /**
     * STALE when paused, while the popup is being prepared, or when not qualified.
     * REPLACEMENT_REQUIRED when a popup is already showing a table whose appearance was created
     * differently, since the item view cannot switch table appearance in place. Any other status
     * from state.update is returned without presenting.
     */
    fun update(value: QueryCandidates): UiUpdateStatus {
        if (!onThread()) return UiUpdateStatus.WRONG_THREAD
        if (closed) return UiUpdateStatus.CLOSED
        if (changingText) return UiUpdateStatus.STALE
        syncDraft()
        if (paused || preparingPopup || !qualified()) return UiUpdateStatus.STALE
        val previous = state.candidates?.table?.appearance
        if (
            items != null &&
            previous != null &&
            value.table != null &&
            !previous.sameCreation(value.table.appearance)
        ) {
            return UiUpdateStatus.REPLACEMENT_REQUIRED
        }
        val applied = state.update(value)
        if (applied != UiUpdateStatus.APPLIED) return applied
        pending = null
        completion = null
        return runCatching {
            present()
            event("updated")
            UiUpdateStatus.APPLIED
        }.getOrElse { failure ->
            when (failure) {
                is BudgetUnavailable -> {
                    closePopup()
                    event("budget_unavailable")
                    UiUpdateStatus.BUDGET_UNAVAILABLE
                }

                else -> {
                    // A mount failure hands back the partially built item view, so later popup
                    // cleanup can close it.
                    if (failure is ItemViewMountException) items = failure.cleanup
                    // If the view was closed during presentation, close is finished here, and any
                    // cleanup failure is attached to the original failure.
                    if (closed) {
                        runCatching { close() }.onFailure { cleanup ->
                            failure.addSuppressed(cleanup)
                            event("failed", cleanup.javaClass.simpleName)
                        }
                    } else {
                        // Results are torn down only when the failure did not come from mounting
                        // items and native presentation has not already failed. Otherwise
                        // deactivate only hides the popup.
                        val closeResults =
                            failure !is ItemViewMountException &&
                                presentation?.hasPresentationFailure != true
                        safeDeactivate(failure, closeResults)
                    }
                    UiUpdateStatus.FAILED
                }
            }
        }
    }

    /**
     * Called after every native step while the popup is built or resized. It fails if the view
     * stopped qualifying, if another popup replaced this one, or if the surface is not a direct
     * child of host.
     */
    private fun requirePopupCurrent(surface: FilterRow) {
        check(qualified() && popup === surface) {
            "query_popup_preparation_retired"
        }
        if (!NativePanelTree.isDirectChild(host, surface.panel)) {
            error("query_popup_mount_unresolved")
        }
    }

    /**
     * Creates the popup or updates it for the current candidates, and does nothing when there are
     * none. BudgetUnavailable signals that the layout cannot fit, and any other exception means a
     * native step failed or the view was retired part way through.
     */
    private fun present() {
        check(!preparingPopup) { "query_reentrant_presentation" }
        preparingPopup = true
        try {
            val value = state.candidates ?: return
            // Card lists and tables use different item views, so changing between them closes the
            // popup and rebuilds it below.
            if (popup != null && tableResults != (value.table != null)) closePopup()
            if (value.table != null) {
                // A table whose columns cannot fit the input width is treated as an unavailable
                // budget rather than as a failure.
                runCatching { ItemTableLayout.columns(value.table, budget.width) }
                    .onFailure { throw BudgetUnavailable() }
            }
            // The anchor is the query panel's rectangle in host-local coordinates, with y measured
            // downward from the host's top edge.
            val anchor =
                LayoutRect(
                    x = panel.left - host.left,
                    y = host.top - panel.top,
                    width = panel.width,
                    height = panel.height
                )
            // The height is one row for the count footer plus either the card text rows, or the
            // table header plus one heading-height row per item. An empty table still reserves one
            // row through max(1, size).
            val contentHeight =
                metrics.rowHeight +
                    if (value.table == null) {
                        ItemCardLayout.textRowsHeight(
                            budget.width,
                            value.snapshot.items,
                            metrics.rowHeight,
                            metrics.buttonGap
                        )
                    } else {
                        ItemTableLayout.headerHeight(value.table) +
                            kotlin.math.max(1, value.snapshot.items.size) *
                            LayoutDefinitions.sectionHeadingHeight
                    }
            // The height is the smallest of the caller's maximum, the visible height and the
            // content height, which nextUp raises by one float step. For example, a maximum of
            // 300, a visible height of 500 and content of 120 give about 120.
            val resolvedHeight = minOf(maximumHeight, visible.height, contentHeight.nextUp())
            check(qualified()) { "query_popup_preparation_retired" }
            // The layout returns null when neither side has room, which becomes BudgetUnavailable.
            // Passing the prior side lets the layout keep the popup's direction from one update to
            // the next.
            val next =
                QueryViewLayout.popup(
                    anchor = anchor,
                    visible = rect(visible),
                    width = budget.width,
                    desiredHeight = resolvedHeight,
                    minimumHeight = if (value.table == null) {
                        metrics.rowHeight * 2f
                    } else {
                        metrics.rowHeight +
                            ItemTableLayout.headerHeight(value.table) +
                            LayoutDefinitions.sectionHeadingHeight
                    },
                    gap = LayoutDefinitions.popupGap * metrics.scale,
                    previous = popupPlan?.side,
                    countHeight = metrics.rowHeight
                ) ?: throw BudgetUnavailable()
            val old = popupPlan
            val target = popup
            // First presentation: the popup surface is created directly on host and placed with
            // high layer priority. Each native step is followed by requirePopupCurrent, so a view
            // retired part way through stops building.
            if (target == null) {
                popupPlan = next
                FilterRow(
                    host,
                    next.bounds.width,
                    next.bounds.height,
                    host,
                    false,
                    contentActive = { hasActiveContent() },
                    canInteract = { qualified() }
                )
                    .also { configured ->
                        popup = configured
                        configured.opaque = true
                        requirePopupCurrent(configured)
                        configured.layerPriority = 30
                        // The presentation reads popupPlan bounds lazily, so reassigning popupPlan
                        // later is picked up by the next updatePlacementAndOrder call.
                        presentation =
                            NativePopupPresentation(
                                anchor = panel,
                                popup = configured.panel,
                                host = host,
                                0f,
                                plannedBounds = {
                                    checkNotNull(popupPlan).bounds
                                }
                            )
                        // The count element is prepared detached from the tree, filled with its
                        // label, and then mounted at the footer position computed by the layout.
                        val countRequest =
                            NativeControls.prepareElement(
                                panel = configured.panel,
                                width = next.content.count.width,
                                height = next.content.count.height
                            )
                        val count = countRequest.element
                        requirePopupCurrent(configured)
                        countLabel = NativeControls.paragraph(
                            tip = count,
                            text = countText(value)
                        )
                        countLabel!!.position.inTL(0f, 0f)
                        count.setHeightSoFar(next.content.count.height)
                        requirePopupCurrent(configured)
                        countRequest.mount(
                            configured.panel,
                            next.content.count.x,
                            next.content.count.y
                        )
                        countTip = count
                        requirePopupCurrent(configured)
                        // The item view gets an owner that reports it active only while this popup
                        // is still the mounted one. It forwards actions back here as queued
                        // commands instead of acting on them directly.
                        items = MountedItemView.mount(
                            host = configured.panel,
                            budget = next.content.results,
                            snapshot = snapshot(value),
                            owner = object : ItemViewOwner {
                                override fun isContentActive(): Boolean =
                                    hasActiveContent() && popupMounted(configured)

                                override fun inputAdmission(): UiInputAdmission =
                                    if (qualified()) UiInputAdmission.ALLOWED else UiInputAdmission.BLOCKED

                                // An action must come from the current popup and carry the current
                                // renderRevision. For example, a click on a render with revision 5
                                // after snapshot 6 was built is rejected as stale.
                                override fun action(value: ItemAction) {
                                    if (
                                        preparingPopup ||
                                        !popupQualified(configured)
                                    ) {
                                        return
                                    }
                                    val active = state.candidates?.snapshot ?: return
                                    if (
                                        value.datasetId != active.datasetId ||
                                        value.revision != renderRevision
                                    ) {
                                        event("activation_rejected", "presentation_revision")
                                        return
                                    }
                                    // The render revision is swapped for the dataset revision, so
                                    // state.accepts later compares the action against the
                                    // candidates' own revision.
                                    queue(
                                        "activate",
                                        ItemAction(
                                            key = value.key,
                                            datasetId = active.datasetId,
                                            revision = active.revision,
                                            kind = value.kind,
                                            shift = value.shift,
                                            ctrl = value.ctrl,
                                            alt = value.alt
                                        )
                                    )
                                }
                            },
                            secondary = if (value.table == null) {
                                SecondaryActivation.NONE
                            } else {
                                SecondaryActivation.SHIFT_LEFT
                            },
                            singleColumn = true,
                            table = value.table,
                            diagnostics = diagnostics,
                            fitTextRows = true,
                            contentActive = { hasActiveContent() && popupMounted(configured) }
                        )
                        tableResults = value.table != null
                        requirePopupCurrent(configured)
                    }
            } else {
                // The popup already exists: the plan is replaced, and native sizes change only
                // when the bounds differ. The count element and the item view are resized in that
                // order, with a currency check after each step.
                popupPlan = next
                if (old?.bounds != next.bounds) {
                    target.panel.position.setSize(next.bounds.width, next.bounds.height)
                    requirePopupCurrent(checkNotNull(popup))
                    checkNotNull(countTip).position
                        .setSize(next.content.count.width, next.content.count.height)
                    requirePopupCurrent(checkNotNull(popup))
                    checkNotNull(countTip).position.inTL(next.content.count.x, next.content.count.y)
                    requirePopupCurrent(checkNotNull(popup))
                    checkNotNull(countLabel).position.setSize(
                        next.content.count.width,
                        next.content.count.height
                    )
                    requirePopupCurrent(checkNotNull(popup))
                    // The item view must report the resize as APPLIED or UNCHANGED. Any other
                    // status fails the check and goes through update's or resize's failure
                    // handling.
                    check(
                        items?.resize(next.content.results) in setOf(
                            UiUpdateStatus.APPLIED,
                            UiUpdateStatus.UNCHANGED
                        )
                    )
                    requirePopupCurrent(checkNotNull(popup))
                }
                countLabel?.text = countText(value)
                val updated = when {
                    // For tables, the update carries the scroll state. If that call yields null, a
                    // plain snapshot update is tried instead, and any result other than APPLIED
                    // fails the check below.
                    value.table != null ->
                        items?.update(snapshot(value), value.table, value.scroll) ?: items?.update(snapshot(value))
                    else -> items?.update(snapshot(value))
                }
                check(updated == UiUpdateStatus.APPLIED)
                requirePopupCurrent(checkNotNull(popup))
            }
            // Runs for both new and updated popups, so the native placement follows the plan just
            // stored.
            presentation?.updatePlacementAndOrder()
            requirePopupCurrent(checkNotNull(popup))
            // Logs a direction event whenever the chosen side differs from before, including on
            // first presentation.
            if (old?.side != next.side) event("direction")
        } finally {
            // Cleared even after a failure, so a later update or resize is not rejected as
            // re-entrant.
            preparingPopup = false
        }
    }

    /**
     * Item actions require both the view's qualification and that this surface is still the popup
     * mounted on host.
     */
    private fun popupQualified(surface: FilterRow): Boolean =
        qualified() && popupMounted(surface)

    private fun popupMounted(surface: FilterRow): Boolean =
        popup === surface && NativePanelTree.isDirectChild(host, surface.panel)

    /**
     * A negative totalCount means the total is unknown, so only the shown count is reported. For
     * example, 20 items with total 150 fill "count" with 20 and "total" with 150.
     */
    private fun countText(value: QueryCandidates): String =
        if (value.totalCount < 0) {
            I18n.text("query.countUnknown", "count" to value.snapshot.items.size)
        } else {
            I18n.text(
                "query.count",
                "count" to value.snapshot.items.size,
                "total" to value.totalCount
            )
        }

    /**
     * Each call consumes a new render revision and marks the card whose key equals
     * state.highlight. Calling it just to refresh the highlight therefore still makes actions from
     * older renders stale.
     */
    private fun snapshot(value: QueryCandidates): ItemSnapshot {
        renderRevision += 1L
        return ItemSnapshot(
            datasetId = value.snapshot.datasetId,
            revision = renderRevision,
            items = value.snapshot.items.map { card ->
                ItemCard(
                    key = card.key,
                    title = card.title,
                    lines = card.lines,
                    selected = card.key == state.highlight,
                    enabled = card.enabled,
                    color = card.color,
                    description = card.description,
                    textOnly = true,
                    cells = card.cells,
                    tableBackground = card.tableBackground,
                    tooltip = card.tooltip,
                    tableFavorite = card.tableFavorite
                )
            }
        )
    }

    /**
     * Rebuilds the item snapshot after keyboard navigation, so the highlight moves. It then
     * scrolls the highlighted key into view at offset 0.
     */
    private fun refreshHighlight() {
        val value = state.candidates ?: return
        popup ?: return
        // A table update is tried first. The plain snapshot update runs only when that call yields
        // null.
        if (value.table != null &&
            items?.update(snapshot(value), value.table) != null) {
            Unit
        } else {
            items?.update(snapshot(value))
        }
        state.highlight?.let {
            items?.restoreScroll(ItemScrollState(value.snapshot.datasetId, it, 0f))
        }
    }

    /**
     * Each teardown step runs independently, so one failure does not skip the rest. items and
     * popup are set to null only when their own step succeeds, which lets a later call retry them.
     * Plan, presentation and count references are cleared regardless, and the first failure is
     * rethrown.
     */
    private fun closePopup() {
        // Guards against re-entry from callbacks fired during unmounting. close also treats a true
        // flag as pending cleanup.
        check(!closingPopup) { "query_popup_cleanup_pending" }
        closingPopup = true
        try {
            val failures = mutableListOf<Throwable>()
            items?.let { value ->
                runCatching {
                    value.close()
                    items = null
                }.onFailure(failures::add)
            }
            popup?.let { value ->
                runCatching { value.panel.opacity = 0f }
                    .onFailure(failures::add)
                runCatching { value.cancelInput() }
                    .onFailure(failures::add)
                runCatching {
                    NativePanelTree.unmount(host, value.panel)
                    popup = null
                }.onFailure(failures::add)
            }
            presentation = null
            popupPlan = null
            countTip = null
            countLabel = null
            tableResults = false
            failures.firstOrNull()?.let { throw it }
        } finally {
            closingPopup = false
        }
    }

    /**
     * Drops every queued intent and the completion ticket and restarts the state, which moves the
     * generation past any queued command, before closing the popup. Events are logged before and
     * after.
     */
    private fun dismissResults(reason: String) {
        event("dismiss_requested", reason)
        pending = null
        completion = null
        blurPending = false
        wasFocused = false
        state.restart()
        closePopup()
        event("dismissed", reason)
    }

    /**
     * Records the failure, marks the presentation as failed so reactivate rebuilds the editor, and
     * deactivates. Failures during deactivation are attached to the original error rather than
     * replacing it.
     */
    private fun safeDeactivate(
        error: Throwable,
        closeResults: Boolean = presentation?.hasPresentationFailure != true
    ) {
        recordFailure(error)
        presentationFailed = true
        runCatching { deactivate(closeResults) }.exceptionOrNull()?.let(error::addSuppressed)
        event("failed", error.javaClass.simpleName)
    }

    /**
     * Runs only while qualified and while a popup exists. Scroll events over the popup are
     * consumed so they don't reach panels underneath. A mouse press outside both the popup and the
     * query panel queues a dismiss and consumes the press.
     */
    override fun processInput(events: List<InputEventAPI>) {
        if (!qualified()) return
        popup ?: return
        events.forEach { event ->
            if (event.isConsumed || !event.isMouseEvent) return@forEach
            val inside = popup?.let { it.panel.contains(event.x, event.y) } == true
            when {
                inside && event.isMouseScrollEvent -> event.consume()
                event.isMouseDownEvent && !inside &&
                    !panel.contains(event.x, event.y) -> {
                    queue("dismiss")
                    event.consume()
                }
            }
        }
    }

    /**
     * The per-frame driver. It does nothing during preparation, text replacement, pause or after
     * close. Otherwise it folds in the draft, tracks focus, sends the delayed change notification,
     * executes the held command and refreshes popup order, and any failure deactivates the view.
     */
    override fun advance(amount: Float) {
        if (
            changingText ||
            preparingContent ||
            preparingRoot ||
            preparingPopup ||
            closed ||
            paused
        ) {
            return
        }
        // While not qualified, a BLOCKED owner also drops queued intent. If content is no longer
        // active at all, the view deactivates itself, and only logs if that cleanup fails.
        if (!qualified()) {
            if (runCatching { owner?.inputAdmission() }.getOrElse { UiInputAdmission.BLOCKED } == UiInputAdmission.BLOCKED) {
                pending = null
                changedPending = false
                completion = null
            }
            if (!hasActiveContent()) {
                runCatching { deactivate() }.onFailure {
                    event("failed", "qualification_cleanup")
                }
            }
            return
        }
        runCatching {
            syncDraft()
            elapsed += amount
            // Counts as focused only when the logical search state and the native entry both hold
            // focus.
            val focused = draft.searchFocused && editor?.nativeEntry?.retainsFocus == true
            // Losing focus first sets blurPending. On the next advance, the results are dismissed
            // unless a submit or activation for the current revision and generation is held. For
            // example, clicking a result blurs the field in the same frame as the action is
            // queued, so the activation survives.
            when {
                focused -> blurPending = false
                blurPending -> {
                    val intent = pending?.command
                    val submitting =
                        intent?.kind == "submit" &&
                            intent.revision == state.query.revision &&
                            intent.generation == state.generation
                    val activating =
                        intent?.kind == "activate" &&
                            intent.action != null &&
                            state.accepts(
                                intent.action,
                                intent.revision,
                                intent.generation
                            )
                    if (!submitting && !activating) dismissResults("native_focus_lost")
                    blurPending = false
                }

                wasFocused -> {
                    blurPending = true
                    event("focus_boundary", "native_focus_lost_pending")
                }
            }
            wasFocused = focused
            // The owner hears about typing only after at least 0.1 of accumulated advance amount
            // with no further edit, because each edit resets elapsed.
            if (changedPending && elapsed >= 0.1f) {
                changedPending = false
                owner?.queryChanged(state.query)
            }
            // The held submission is cleared before it runs, so a submission rejected during
            // execution can be stored again through onRejected.
            pending?.let { submission ->
                pending = null
                // Returning false tells the session that a command from an older query revision or
                // state generation was not executed.
                submission.execute { command ->
                    if (
                        command.revision != state.query.revision ||
                        command.generation != state.generation
                    ) {
                        return@execute false
                    }
                    when (command.kind) {
                        "activate" -> {
                            val action = command.action
                            if (
                                popup?.let(::popupQualified) == true &&
                                action != null &&
                                state.accepts(action, command.revision, command.generation)
                            ) {
                                val activation =
                                    QueryActivation(
                                        query = state.query,
                                        item = action
                                    )
                                event("activated")
                                // Only ACTIVATE closes the results, blurs the field and issues the
                                // completion ticket. Other action kinds leave the popup open and
                                // are just reported.
                                if (action.kind == ItemActionKind.ACTIVATE) {
                                    dismissResults("activation")
                                    editor?.blurInput()
                                    wasFocused = false
                                    blurPending = false
                                    completion = activation
                                    completionGeneration = state.generation
                                }
                                // Dismissing and blurring can change qualification, so the owner
                                // is told only if the view still qualifies.
                                if (qualified()) owner?.activated(activation)
                            }
                        }

                        "submit" -> {
                            changedPending = false
                            event("submitted")
                            owner?.submitted(state.query)
                        }

                        "dismiss" -> dismissResults("outside_mouse_down")
                    }
                    true
                }
            }
            // Refreshes the popup's native order each frame while the view still qualifies after
            // the commands above have run.
            if (qualified()) presentation?.updateOrder()
        }.onFailure(::safeDeactivate)
    }

    /**
     * Validates the new budgets first. It returns UNCHANGED for identical rectangles and STALE
     * while content is inactive. Editor geometry is prepared before anything is mutated and
     * committed only after the root panel has its new size. The popup is then re-presented against
     * the new budgets.
     */
    fun resize(input: UiBudget, visible: UiBudget): UiUpdateStatus {
        // The local check used between native steps. It fails once the view closes or its content
        // stops being active.
        fun current() {
            check(!closed && hasActiveContent()) { "query_preparation_retired" }
        }
        if (!onThread()) return UiUpdateStatus.WRONG_THREAD
        if (closed) return UiUpdateStatus.CLOSED
        validate(input, visible)
        if (rect(input) == rect(budget) && rect(visible) == rect(this.visible)) {
            return UiUpdateStatus.UNCHANGED
        }
        if (!hasActiveContent()) return UiUpdateStatus.STALE
        check(!preparingContent && !preparingPopup) { "query_reentrant_preparation" }
        return runCatching {
            preparingContent = true
            try {
                val cells = editorCells(input)
                current()
                val activeEditor = checkNotNull(editor)
                // Prepared before any mutation, so the editor can size itself without partial
                // changes if a later check fails.
                val geometry =
                    activeEditor.preparePresentation(cells[0].width, cells[0].height)
                current()
                pending = null
                completion = null
                buttons?.invalidatePendingInput()
                // The search button is rebuilt only when its current size differs from the new
                // cell, or when no button panel exists.
                if (
                    showSubmitButton &&
                    (
                        buttons?.panel?.let {
                            it.position.width == cells[1].width &&
                                it.position.height == cells[1].height
                        } != true
                        )
                ) {
                    buttons?.let { row ->
                        row.cancelInput()
                        NativePanelTree.unmount(panel, row.panel)
                        buttons = null
                    }
                    current()
                    createSubmit(cells[1], ::current)
                }
                // The budgets are committed before present runs, because present reads budget and
                // visible to lay out the popup.
                budget = input
                this.visible = visible
                panel.position.setSize(input.width, input.height)
                current()
                panel.position.inTL(input.x, input.y)
                current()
                check(
                    panel.position.width == input.width &&
                        panel.position.height == input.height
                ) { "query_geometry_not_committed" }
                geometry.commit()
                current()
                activeEditor.panel.position.inTL(cells[0].x, cells[0].y)
                current()
                if (showSubmitButton) {
                    buttons?.panel?.position?.inTL(cells[1].x, cells[1].y)
                }
                current()
            } finally {
                preparingContent = false
            }
            // A budget that no longer fits the popup only closes the results. The resize itself
            // still returns APPLIED.
            if (state.candidates != null) {
                runCatching { present() }.getOrElse {
                    if (it !is BudgetUnavailable) throw it
                    closePopup()
                    event("budget_unavailable")
                }
            }
            check(!closed) { "query_preparation_retired" }
            event("resized")
            UiUpdateStatus.APPLIED
        }.getOrElse { failure ->
            when (failure) {
                is ItemViewMountException -> {
                    items = failure.cleanup
                }
            }
            // Failures are handled as in update: close is finished if the view was closed, and
            // otherwise the view is deactivated. Results are kept hidden rather than torn down
            // when items or the native presentation failed.
            if (closed) {
                runCatching { close() }.onFailure { cleanup ->
                    failure.addSuppressed(cleanup)
                    event("failed", cleanup.javaClass.simpleName)
                }
            } else {
                val closeResults =
                    failure !is ItemViewMountException &&
                        presentation?.hasPresentationFailure != true
                safeDeactivate(failure, closeResults)
            }
            UiUpdateStatus.FAILED
        }
    }

    /**
     * Public deactivation always tears the results down.
     */
    fun deactivate() {
        deactivate(closeResults = true)
    }

    /**
     * Pauses the view and drops queued intent. It then disables the button, closes or merely hides
     * the popup, and suspends the editor, with each step running even if an earlier one fails.
     * Only the first failure is recorded and thrown.
     */
    private fun deactivate(closeResults: Boolean) {
        check(onThread())
        if (closed) return
        paused = true
        pending = null
        completion = null
        blurPending = false
        state.restart()
        changedPending = false
        val failures = mutableListOf<Throwable>()
        runCatching {
            buttons?.setInputEnabled(false)
            buttons?.invalidatePendingInput()
        }.exceptionOrNull()?.let(failures::add)
        runCatching {
            if (closeResults) {
                closePopup()
            } else {
                popup?.panel?.opacity = 0f
            }
        }.exceptionOrNull()?.let(failures::add)
        runCatching { editor?.suspendInput() }
            .exceptionOrNull()
            ?.let(failures::add)
        if (failures.isNotEmpty()) {
            recordFailure(failures.first())
            throw failures.first()
        }
    }

    /**
     * Undoes deactivate. After a presentation failure it first retires the editor and rebuilds it
     * inside re-validated root geometry. It then clears the pause and failure reference and
     * restores opacity and button input from the enabled and visible flags.
     */
    fun reactivate() {
        check(onThread())
        if (closed) return
        check(!preparingContent && !preparingPopup) { "query_reentrant_preparation" }
        var creatingEditor = false
        try {
            preparingContent = true
            try {
                closePopup()
                check(!closed) { "query_preparation_retired" }
                // The editor is rebuilt only after a failure. A plain deactivate leaves the
                // existing editor in place.
                if (presentationFailed) {
                    retireEditor()
                    check(!closed) { "query_preparation_retired" }
                    validate(budget, visible)
                    if (panel.position.width != budget.width ||
                        panel.position.height != budget.height
                    ) {
                        panel.position.setSize(budget.width, budget.height)
                    }
                    check(
                        !closed &&
                            panel.position.width == budget.width &&
                            panel.position.height == budget.height
                    ) { "query_geometry_not_committed" }
                    panel.position.inTL(budget.x, budget.y)
                    check(!closed) { "query_preparation_retired" }
                    creatingEditor = true
                    createEditor()
                    presentationFailed = false
                }
                check(!closed) { "query_preparation_retired" }
                pending = null
                state.restart()
                changedPending = false
                wasFocused = false
                paused = false
                panel.opacity = if (presentationVisible) 1f else 0f
                failureReference = null
                buttons?.setInputEnabled(inputEnabled && presentationVisible)
                check(!closed) { "query_preparation_retired" }
            } finally {
                preparingContent = false
            }
        } catch (failure: Throwable) {
            if (closed) {
                runCatching { close() }.onFailure { cleanup ->
                    failure.addSuppressed(cleanup)
                    event("failed", cleanup.javaClass.simpleName)
                }
            } else if (creatingEditor) {
                presentationFailed = true
                runCatching { retireEditor() }
                    .exceptionOrNull()
                    ?.let(failure::addSuppressed)
            }
            throw failure
        }
    }

    /**
     * Removes the editor, the button and any other children of the root panel, such as leftovers
     * from a partly built editor. The retained set is captured before removal, so those two panels
     * are not removed a second time even when their own removal failed.
     */
    private fun retireEditor() {
        val failures = mutableListOf<Throwable>()
        val retained = setOfNotNull<Any>(editor?.panel, buttons?.panel)
        editor?.let { active ->
            runCatching {
                active.cancelInput()
                NativePanelTree.unmount(panel, active.panel)
                editor = null
            }.exceptionOrNull()?.let(failures::add)
        }
        buttons?.let { active ->
            runCatching {
                active.cancelInput()
                NativePanelTree.unmount(panel, active.panel)
                buttons = null
            }.exceptionOrNull()?.let(failures::add)
        }
        if (::panel.isInitialized) {
            panel.getChildrenCopy()
                .filter { child ->
                    retained.none { it === child }
                }
                .forEach { child ->
                    runCatching {
                        NativePanelTree.cancelInputs(child)
                        NativePanelTree.unmount(panel, child)
                    }
                        .exceptionOrNull()
                        ?.let(failures::add)
                }
        }
        if (failures.isNotEmpty()) {
            recordFailure(failures.first())
            throw failures.first()
        }
    }

    /**
     * Cancelling input from the host closes the whole view.
     */
    override fun cancelInput() {
        close()
    }

    /**
     * Marks the view closed and drops the owner and delegate before any cleanup, so callbacks
     * during teardown find nothing to act on. closed stays true even if cleanup throws.
     * closeComplete is set only at the end, so calling close again retries the cleanup.
     */
    fun close() {
        check(onThread())
        if (closeComplete) return
        closed = true
        pending = null
        completion = null
        state.invalidate()
        changedPending = false
        owner = null
        contentActive = null
        input.close()
        // This check comes after the view is marked closed, so preparation still running at that
        // point fails its own retirement checks.
        check(!preparingContent && !preparingPopup && !closingPopup) {
            "query_content_preparation_pending"
        }
        val failures = mutableListOf<Throwable>()
        runCatching { closePopup() }.exceptionOrNull()?.let(failures::add)
        // If cancelling child input fails, editor retirement and root unmounting are skipped, and
        // the first failure is thrown instead.
        var childInputFailed = false
        if (::panel.isInitialized) {
            runCatching {
                val childFailures = mutableListOf<Throwable>()
                panel.getChildrenCopy().forEach { child ->
                    runCatching {
                        NativePanelTree.cancelInputs(child)
                    }.exceptionOrNull()?.let(childFailures::add)
                }
                childFailures.firstOrNull()?.let { throw it }
            }.onFailure {
                childInputFailed = true
                failures += it
            }
        }
        if (!childInputFailed) runCatching { retireEditor() }.exceptionOrNull()?.let(failures::add)
        when {
            // While the root panel is still being created it cannot be unmounted, so the pending
            // preparation is reported as a failure.
            preparingRoot ->
                failures += IllegalStateException("query_root_preparation_pending")

            !childInputFailed && ::panel.isInitialized -> {
                runCatching { NativePanelTree.unmount(host, panel) }
                    .exceptionOrNull()
                    ?.let(failures::add)
            }
        }
        if (failures.isNotEmpty()) {
            recordFailure(failures.first())
            throw failures.first()
        }
        // Diagnostics are logged one last time and then dropped. After this point, further close
        // calls return immediately.
        closeComplete = true
        event("closed")
        diagnostics = null
        failureReference = null
    }

    /**
     * Both supertypes supply this method, and the override picks UiSurfacePart's version.
     */
    override val layerPriority: Int get() = super<UiSurfacePart>.layerPriority

    /**
     * Every failure is logged, but only the first reference is kept, so failureReference points at
     * the root cause.
     */
    private fun recordFailure(error: Throwable) {
        val reference = RFDebugLog.componentFailure(
            "query_view",
            "application",
            RFDebugLog.lifecycle(this, "query"),
            error,
            diagnostics
        )
        if (failureReference == null) failureReference = reference
    }

    companion object {
        /**
         * Requires active owner content, or, when preparing, a CustomPanelAPI host being prepared
         * for these visible bounds. Also requires a finite, positive maximum height. The root
         * panel is created, added to host at the input position and confirmed as a direct child
         * before the editor is built, with currency rechecked after each step.
         */
        fun mount(
            host: UIPanelAPI,
            input: UiBudget,
            visible: UiBudget,
            owner: QueryViewOwner,
            initial: String,
            maximumHeight: Float,
            preparation: UiContentPreparation? = null,
            diagnostics: DiagnosticContext? = null,
            showSubmitButton: Boolean = true,
            contentActive: (() -> Boolean)? = null
        ): QueryViewHandle {
            require(
                (
                    if (preparation == null) {
                        owner.isContentActive()
                    } else {
                        host is CustomPanelAPI && preparation.isPreparationFor(host, visible)
                    }
                    ) &&
                    maximumHeight.isFinite() &&
                    maximumHeight > 0f
            )
            val driver = MountedQueryView(
                host = host,
                budget = input,
                visible = visible,
                owner = owner,
                initial = initial,
                maximumHeight = maximumHeight,
                diagnostics = diagnostics,
                showSubmitButton = showSubmitButton,
                contentActive = contentActive
            )
            try {
                driver.validate(input, visible)
                driver.preparingContent = true
                try {
                    // While the native call creates the root panel, qualified() and advance stay
                    // inert, and close reports pending root preparation.
                    driver.preparingRoot = true
                    try {
                        driver.panel =
                            Global.getSettings()
                                .createCustom(input.width, input.height, driver)
                    } finally {
                        driver.preparingRoot = false
                    }
                    // During mount, currency follows the same condition that admitted the mount,
                    // instead of the closed-only default used elsewhere.
                    fun ensureCurrent() {
                        check(
                            !driver.closed &&
                                if (preparation == null) {
                                    owner.isContentActive()
                                } else {
                                    host is CustomPanelAPI &&
                                        preparation.isPreparationFor(host, visible)
                                }
                        ) { "query_preparation_retired" }
                    }
                    ensureCurrent()
                    host.addComponent(driver.panel).inTL(input.x, input.y)
                    ensureCurrent()
                    check(NativePanelTree.isDirectChild(host, driver.panel)) {
                        "query_root_mount_unresolved"
                    }
                    driver.createEditor(::ensureCurrent)
                } finally {
                    driver.preparingContent = false
                }
                driver.event("mounted")
                return QueryViewHandle.create(driver)
            } catch (failure: Throwable) {
                driver.recordFailure(failure)
                driver.event("failed", failure.javaClass.simpleName)
                runCatching { driver.close() }.onFailure { cleanup ->
                    failure.addSuppressed(cleanup)
                    throw QueryMountException(QueryViewHandle.create(driver), failure)
                }
                throw failure
            }
        }
    }

    /**
     * Thrown when the table columns or the popup layout cannot fit the budgets. update and resize
     * catch it and close the results instead of failing.
     */
    private class BudgetUnavailable : RuntimeException()
}
