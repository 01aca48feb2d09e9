/*
 * Holds the state of a modal target-test dialog: which report page is showing, scroll offsets for
 * each page, custom-parameter editing and the UI tree handles. Input goes through an InputSession.
 * Its dispatch queues each submission in the pending deque, and it accepts input only until the
 * dialog is closed. A close binding in a modal scope is brought to the foreground when the dialog
 * is built. Setting the notice marks the content dirty so it gets rebuilt.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.LabelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import java.util.ArrayDeque
import calvavo.api.ui.UiTreeHandle
import calvavo.diagnostics.ui.InputSessionDiagnostics
import calvavo.game.ui.NativeDialogShell
import calvavo.game.ui.NativeModalGuard
import calvavo.localization.I18n
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.controls.TextInputControl
import calvavo.ui.dialogs.SelectionDialogs
import calvavo.ui.input.ActionInvocation
import calvavo.ui.input.ActionOrigin
import calvavo.ui.input.DetailInputOwnership
import calvavo.ui.input.InputActionId
import calvavo.ui.input.InputBinding
import calvavo.ui.input.InputScope
import calvavo.ui.input.InputScopeHandle
import calvavo.ui.input.InputSession
import calvavo.ui.input.InputSubmission
import com.fs.starfarer.api.Global
import calvavo.api.ui.UiTreeState
import calvavo.game.ui.NativeNumberDialog
import calvavo.ui.dialogs.SelectionResult
import calvavo.ui.layout.GameWindowLayout
import calvavo.ui.style.Typography
import com.fs.starfarer.api.input.InputEventAPI
import calvavo.game.ui.NativeNumberCleanupException
import calvavo.ui.input.KeyInput
import com.fs.starfarer.api.campaign.CustomUIPanelPlugin
import com.fs.starfarer.api.ui.PositionAPI
import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.api.ui.UiInputAdmission
import calvavo.api.ui.UiTreeAction
import calvavo.api.ui.UiTreeBindings
import calvavo.api.ui.UiTreeDriveMode
import calvavo.api.ui.UiTreeMountException
import calvavo.api.ui.UiTreeOwner
import calvavo.api.ui.UiTrees
import calvavo.game.ui.NativeControls
import calvavo.game.ui.parent
import calvavo.geometry.LayoutRect
import calvavo.ui.controls.SelectionOutline
import calvavo.ui.layout.DialogLayout
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.NumberDialogLayout
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.style.UiPalette
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import calvavo.api.ui.UiTreeUpdate
import calvavo.api.ui.UiUpdateStatus
import calvavo.game.ui.getParent
import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.awt.Color
import kotlin.jvm.internal.Ref
import kotlin.math.min
import org.lwjgl.opengl.GL11.*
import calvavo.game.ui.NativeWeaponCatalogItem
import calvavo.game.ui.drawBorder
import calvavo.ui.controls.FilterRow
import calvavo.game.ui.NativeTooltip

/**
 * Modal dialog for setting up a target test and showing its report.
 */
internal class TargetTestRefitDialog(
    internal val draft: TargetTestComparison,
    val result: TargetTestComparisonResult? = null,
    private val error: String? = null,
    private val canRepeat: Boolean = true,
    internal val inputSurface: UIComponentAPI? = null,
    private val modalGuard: (UIComponentAPI?) -> (() -> Unit)? = GuardAcquireAdapter(NativeModalGuard),
    internal val observe: (String, Map<String, Any?>) -> Unit
) {
    enum class Action { START, CLOSE, REPEAT, SETUP }
    internal enum class CustomAction { APPLY, CANCEL }
    enum class ReportCommand { OVERVIEW, ANALYSIS, DETAILS }

    init {
        inputSurface?.let { DetailInputOwnership.registerModal(this, it) }
    }

    private var reportPage: ReportCommand = ReportCommand.OVERVIEW
    private var setupHelp: Boolean = false
    /**
     * Scroll offset kept for each report page, so a page can get its position back when it is
     * shown again.
     */
    private val pageOffsets: MutableMap<ReportCommand, Float> = LinkedHashMap()
    private var scrollPage: ReportCommand = ReportCommand.OVERVIEW
    private var resultTree: UiTreeHandle? = null
    internal var setupTree: UiTreeHandle? = null
    private var resultContentWidth = 0f
    private var setupOffset = 0f
    private val pending = ArrayDeque<InputSubmission<Any>>()
    /**
     * Dispatch drops a submission when one with an equal command is already queued, so two START
     * submissions before the queue is processed leave only one START.
     */
    private val inputSession = InputSession<Any>(
        enqueue = { submission ->
            if (!pendingContains(submission.command)) pending.addLast(submission)
        },
        observe = InputSessionDiagnostics.observer("target-settings"),
        available = { !closed }
    )
    private val closeScope: InputScopeHandle =
        inputSession.scope(InputScope.MODAL)
    /**
     * A close request from any target other than "dialog", made while a custom parameter is being
     * edited, resolves to CustomAction.CANCEL and backs out of the edit. Every other close request
     * resolves to Action.CLOSE.
     */
    private val closeAction: InputBinding<Any> =
        inputSession.register(
            InputActionId.CLOSE,
            closeScope,
            command = {
                if (it.targetId != "dialog" && customParameter != null) CustomAction.CANCEL
                else Action.CLOSE
            }
        )

    /**
     * Kotlin runs initializers in declaration order, so this block must stay below closeScope.
     * Moving it above would foreground a scope that does not exist yet.
     */
    init {
        inputSession.foreground(closeScope)
    }

    internal val bindings = mutableListOf<Binding>()
    private var selectionVisuals = SelectionVisualGroup<Pair<Boolean, Boolean>>()
    /** Value labels paired with their custom parameter and value. */
    internal val currentValues = mutableListOf<Triple<LabelAPI, TargetTestCustomParameter, Float>>()
    /**
     * The guard factory is passed as a lambda, so inputSurface, or else panel, is read each time a
     * selector asks for a guard rather than once here.
     */
    internal val selectors = SelectionDialogs(observe, { modalGuard(inputSurface ?: panel) })
    internal var nativeNumberDialog: NativeDialogShell.Handle? = null
    private var nativeNumberParent: UiTreeHandle? = null
    private var customParameter: TargetTestCustomParameter? = null
    internal var customInput: TextInputControl? = null
    private var customError: Boolean = false
    private var customText: String = ""
    internal var panel: CustomPanelAPI? = null
    private var viewport: Pair<Float, Float>? = null
    private val reportGeometry = mutableListOf<Map<String, Any?>>()
    private var dirty = true
    private var contentLocale = I18n.locale
    internal var closed = false
    internal var preparingContent = false

    /** Notice text; changing it marks the content for rebuilding. */
    var notice: String? = null
        set(value) {
            // Setting the same text again does not mark the content dirty.
            if (field != value) {
                field = value
                dirty = true
            }
        }

    private val showDamageDetails: Boolean
        get() = reportPage == ReportCommand.DETAILS

    internal fun pendingContains(command: Any?): Boolean =
        pending.any { it.command == command }

    internal fun enqueue(command: Any) {
        // CLOSE goes through the close binding with targetId "dialog", which always resolves to
        // Action.CLOSE. Other commands are deferred through the session and reach pending by way
        // of dispatch.
        if (command == Action.CLOSE) {
            closeAction.trigger(ActionInvocation(origin = ActionOrigin.ELEMENT, targetId = "dialog"))
            return
        }
        inputSession.defer(command)
    }

    /**
     * Notes show only on the setup view, with no result yet, and only while help is turned on.
     */
    private val showNotes: Boolean
        get() = result == null && setupHelp

    internal val nativeNumberOpen: Boolean
        get() = nativeNumberDialog?.isOpen() ?: false

    // ---- from TargetTestRefitDialog.2.kt
    /**
     * Queued marker that opens the ship browser for the moving-ship pick.
     */
    internal object BrowseMovingShip

    // Per-frame step: drains queued commands, applies them to the draft and refreshes the panels and labels.
    fun advance(amount: Float): Action? {
        if (closed) return null
        // The check does not update contentLocale, so it keeps marking the panel dirty until build
        // refreshes that value.
        if (contentLocale != I18n.locale) dirty = true
        selectors.advance(amount)
        // While a pick dialog is open nothing else runs, so clicks behind it are not read and no
        // action can be returned.
        if (selectors.isOpen) return null
        // With the native dialog up, only the panel is advanced; bindings and the queue wait for
        // it to close.
        if (nativeNumberOpen) {
            panel?.advance(amount)
            return null
        }
        nativeNumberParent?.let { owner ->
            if (owner === setupTree && owner.state() == UiTreeState.INACTIVE) owner.reactivate()
        }
        nativeNumberParent = null
        val settings = Global.getSettings()
        val window = GameWindowLayout.resolve(settings)
        val size = window.width to window.height
        if (dirty || viewport != size) {
            build(size.first, size.second)
            viewport = size
            dirty = false
        }
        panel?.advance(amount)
        // A button whose checked state no longer matches its binding means the user clicked it;
        // the pendingContains test stops the same click being queued again each frame before it is
        // handled.
        if (setupTree?.state() == UiTreeState.ACTIVE) bindings.forEach { binding ->
            if (binding.button.isEnabled && binding.button.isChecked != binding.checked &&
                !pendingContains(binding.command)
            ) {
                enqueue(binding.command)
            }
        }
        var action: Action? = null
        while (pending.isNotEmpty()) {
            // Commands are matched by runtime type, so one queue carries markers, enums,
            // parameters and draft commands side by side.
            val command = pending.removeFirst().take() ?: continue
            when (command) {
                BrowseMovingShip -> {
                    val opened = selectors.open(
                        "moving-ship",
                        { TargetTestTargetBrowser(TargetTestCatalogKind.SHIP, observe, inputSurface) },
                        { result ->
                            if (result is SelectionResult.Selected) {
                                result.value?.let { enqueue(TargetTestComparison.Command.FlybyHull(it)) }
                            }
                        }
                    )
                    // A failed open, for example when another selector holds the slot, only shows
                    // a busy notice.
                    if (!opened) notice = I18n.text("targetTest.compatibility.busy")
                }

                is TargetTestCustomParameter -> {
                    // Any earlier native dialog is closed first so only one is open at a time.
                    nativeNumberDialog?.let {
                        it.close()
                        nativeNumberDialog = null
                    }
                    // A null reservation means another modal already owns the input surface.
                    val reserveModal = modalGuard(inputSurface ?: panel)
                    // Clearing the queue drops every command after this one, so the user has to
                    // click again once the other modal ends.
                    if (reserveModal == null) {
                        notice = I18n.text("targetTest.compatibility.busy")
                        pending.clear()
                        return null
                    }
                    reserveModal()
                    val help = I18n.text(
                        "targetTest.custom.range",
                        "name" to I18n.text(command.key),
                        "min" to command.lower(draft),
                        "max" to command.maximum,
                        "integer" to I18n.text(
                            if (command.integer) "targetTest.custom.integer"
                            else "targetTest.custom.number"
                        )
                    )
                    prepareNativeNumber { onClosed ->
                        NativeNumberDialog.show(
                            parent = panel,
                            title = I18n.text(command.key),
                            initial = command.value(draft).toString(),
                            help = help,
                            invalid = I18n.text(
                                "targetTest.custom.invalid",
                                "name" to I18n.text(command.key),
                                "min" to command.lower(draft),
                                "max" to command.maximum,
                                "integer" to I18n.text(
                                    if (command.integer) "targetTest.custom.integer"
                                    else "targetTest.custom.number"
                                )
                            ),
                            accept = { text ->
                                command.parse(text, draft)?.also { enqueue(it) } != null
                            },
                            closed = onClosed
                        )
                    }
                    observe(
                        "custom-number-dialog",
                        mapOf(
                            "parameter" to command.name,
                            "native" to nativeNumberOpen,
                            "confirmOption" to 0,
                            "cancelOption" to 1
                        )
                    )
                    // If the native dialog could not open, the in-panel editor is used instead,
                    // seeded with the parameter's current value, and the rebuild draws it.
                    if (!nativeNumberOpen) {
                        customInput?.close()
                        customInput = null
                        customParameter = command
                        customText = command.value(draft).toString()
                        customError = false
                        dirty = true
                    }
                }
                is CustomAction -> {
                    if (command == CustomAction.CANCEL) {
                        customInput?.close()
                        customParameter = null
                        customInput = null
                        dirty = true
                    } else customParameter?.let { parameter ->
                        customText = customInput?.text ?: ""
                        parameter.parse(customText, draft)?.let { value ->
                            enqueue(value)
                            customInput?.close()
                            customParameter = null
                            customInput = null
                            customError = false
                            dirty = true
                        } ?: run {
                            // Bad input keeps the editor open and rebuilds it in its error state.
                            customError = true
                            dirty = true
                        }
                    }
                }
                is TargetTestCatalogKind -> {
                    val opened = selectors.open(
                        "target-${command.name}",
                        { TargetTestTargetBrowser(command, observe, inputSurface) },
                        { result ->
                            if (result is SelectionResult.Selected) {
                                result.value?.let { enqueue(TargetTestComparison.Command.Profile(it)) }
                            }
                        }
                    )
                    if (!opened) notice = I18n.text("targetTest.compatibility.busy")
                }
                is TargetTestSelection.Side -> {
                    val opened = selectors.open(
                        "weapon-${command.name}",
                        { TargetTestWeaponBrowser(command, observe) },
                        { result ->
                            if (result is SelectionResult.Selected) {
                                enqueue(TargetTestComparison.Command.ChooseWeapon(command, result.value))
                            }
                        }
                    )
                    if (!opened) notice = I18n.text("targetTest.compatibility.busy")
                }
                is TargetTestComparison.Command -> {
                    // Snapshots the seven observed fields so the change event fires only when a
                    // command really altered one of them, and not on a no-op.
                    val before = listOf(
                        draft.profile,
                        draft.settings,
                        draft.attackAngle,
                        draft.target,
                        draft.distance,
                        draft.seconds,
                        draft.observeTail
                    )
                    draft.apply(command)
                    if (command is TargetTestComparison.Command.FlybyHull ||
                        command is TargetTestComparison.Command.Trajectory
                    ) dirty = true
                    if (command is TargetTestComparison.Command.ChooseWeapon) {
                        // Choosing a weapon recaptures the theory; side b is left out when the
                        // draft is in single mode.
                        draft.theory = TargetTestTheory.capture(draft.a, draft.b.takeUnless { draft.single })
                        dirty = true
                    }
                    if (command is TargetTestComparison.Command.Profile ||
                        command is TargetTestComparison.Command.Target ||
                        command is TargetTestComparison.Command.SelectWaveCount ||
                        command is TargetTestComparison.Command.Armor ||
                        command is TargetTestComparison.Command.Efficiency ||
                        command == TargetTestComparison.Command.ShipShield ||
                        command == TargetTestComparison.Command.Saturation && draft.profile.wing == null ||
                        command == TargetTestComparison.Command.AirCountMode
                    ) dirty = true
                    val after = listOf(
                        draft.profile,
                        draft.settings,
                        draft.attackAngle,
                        draft.target,
                        draft.distance,
                        draft.seconds,
                        draft.observeTail
                    )
                    if (before != after) observe(
                        "refit-settings-changed",
                        mapOf(
                            "profile" to draft.profile.name,
                            "attackAngle" to draft.attackAngle.name,
                            "targetMode" to draft.target.name,
                            "distance" to draft.distance,
                            "firingSeconds" to draft.seconds,
                            "longTailEnabled" to draft.observeTail,
                            "shipShield" to draft.settings.shipShield,
                            "targetSystem" to draft.settings.targetSystem,
                            "armor" to draft.settings.armor,
                            "shieldEfficiency" to draft.settings.shieldEfficiency,
                            "flybySpeed" to draft.settings.flybySpeed,
                            "flybyHull" to draft.settings.flybyHull.name,
                            "trajectory" to draft.settings.trajectory.name,
                            "playerControl" to draft.settings.playerControl,
                            "originalMount" to draft.settings.originalMount,
                            "saturation" to draft.settings.saturation,
                            "threatCount" to draft.settings.threatCount,
                            "waveCount" to draft.settings.waveCount,
                            "airCountMode" to draft.settings.airCountMode
                        )
                    )
                }
                is ReportCommand -> {
                    // Without a result the report buttons toggle setup help; with one they pick
                    // the report page. Either way the panel rebuilds.
                    if (result == null) {
                        setupHelp = !setupHelp
                    } else {
                        reportPage = command
                    }
                    dirty = true
                    observe(
                        "refit-report-details",
                        mapOf(
                            "visible" to showDamageDetails,
                            "notes" to showNotes,
                            "page" to reportPage.name
                        )
                    )
                }
                is Action -> if (action == null && (command != Action.START || draft.ready)) {
                    // Only START and REPEAT run the profile compatibility check; CLOSE and SETUP
                    // use a default-constructed Check.
                    val check = if (command == Action.START || command == Action.REPEAT) TargetTestCompatibility.check(draft.profile)
                    else TargetTestCompatibility.Check()
                    // A blocked action becomes a notice that lists the reasons, and advance then
                    // returns no action for it.
                    if (check.allowed) action = command
                    else notice = I18n.text(
                        "targetTest.compatibility.unsupported",
                        "reason" to check.displayReasons()
                    )
                }
            }
            // Once any modal is up the rest of the queue is discarded, including an action chosen
            // earlier this frame, and the selection visuals are resynced so the buttons do not
            // show clicks that were dropped.
            if (selectors.isOpen || nativeNumberOpen || customParameter != null) {
                pending.clear()
                selectionVisuals.invalidate()
                selectionVisuals.sync()
                return null
            }
        }
        if (setupTree?.state() == UiTreeState.ACTIVE) {
            val selectionChanged = bindings.any {
                // A mismatch in checked or enabled state, for example after a command changed the
                // draft, marks the visuals stale before syncing.
                it.button.isChecked != it.selected() || it.button.isEnabled != it.available()
            }
            if (selectionChanged) selectionVisuals.invalidate()
            selectionVisuals.sync()
        }
        if (dirty) {
            // Rebuilds after the commands so this frame already shows their effect.
            build(size.first, size.second)
            dirty = false
        }
        currentValues.forEach { (label, parameter, available) ->
            val value = Typography.fitMeasured(currentValueText(parameter), available, "...") { label::computeTextWidth }
            if (label.text != value) label.text = value
        }
        return action
    }

    // ---- from TargetTestRefitDialog.3.kt
    internal fun currentValueText(parameter: TargetTestCustomParameter): String {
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
        closeAttempt(failures) { DetailInputOwnership.releaseModal(this) }
        closeAttempt(failures) { closeRetainedContent() }
        closeAttempt(failures) { retiredInput?.close() }
        closeAttempt(failures) { (retiredPanel?.plugin as? AutoCloseable)?.close() }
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
            override fun isOpen(): Boolean = !retired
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
        closeRetainedContentAttempt(failures) { selectors.close() }
        closeRetainedContentAttempt(failures) { nativeNumberDialog?.close(); nativeNumberDialog = null }
        closeRetainedContentAttempt(failures) { setupTree?.close(); setupTree = null }
        closeRetainedContentAttempt(failures) { resultTree?.close(); resultTree = null }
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

    // ---- from TargetTestRefitDialog.4.kt
  /**
   * Rebuilds the whole panel for a screen of the given size. With no result, it replaces any
   * earlier setup tree with a newly mounted one.
   */
  private fun buildContent(width:Float,height:Float){
    // A finished result takes over completely, so no setup state is torn down or rebuilt in that
    // case.
    if(result!=null){buildResult(width,height);return}
    // The text is saved before closing so the new `TextInputControl` below starts with what the
    // user had typed.
    customInput?.let{customText=it.text;it.close()};customInput=null
    // The offset must be read before `close`. It is restored only after the new tree mounts.
    setupTree?.let{tree->tree.scrollOffset("settings")?.let{setupOffset=it}};setupTree?.close();setupTree=null
    val metrics=ResponsiveMetrics.forScreen(width,height); val frame=DialogLayout.frame(width,height,metrics)
    // Old buttons are disabled before the list is cleared, so controls of the previous panel stop
    // taking presses.
    bindings.forEach{it.button.isEnabled=false};selectionVisuals=SelectionVisualGroup();bindings.clear();currentValues.clear();reportGeometry.clear()
    // `slots` keeps insertion order and is keyed by form leaf id. `intents` collects the selection
    // outlines of cards and buttons. `root` is late-initialised because the plugin object must
    // exist before the panel is created.
    val intents=ArrayList<SelectionOutline.Binding>(); val slots=LinkedHashMap<String,UiExternalContent>(); lateinit var root:CustomPanelAPI
    // The only plugin callback with behaviour is `buttonPressed`, which forwards any non-null
    // button id to `enqueue`. Rendering, input and advance are no-ops.
    val plugin=object:CustomUIPanelPlugin{
      override fun positionChanged(position:PositionAPI?){}; override fun renderBelow(alphaMult:Float){}; override fun render(alphaMult:Float){}
      override fun advance(amount:Float){}; override fun processInput(events:MutableList<InputEventAPI>?){}
      override fun buttonPressed(buttonId:Any?){buttonId?.let{enqueue(it)}}
    }; root=Global.getSettings().createCustom(frame.width,frame.height,plugin)
    root.position.setLocation(frame.x,frame.y)
    val a=draft.a; val b=draft.b; val single=draft.single
    // Body-font metrics used to measure every label width passed to the form view.
    val titleProbe=Typography.Metrics().get(Typography.font("body"))
    // Widest current-value label, so every value control can share one minimum width.
    val labelMinimumWidth=TargetTestCustomParameter.values().maxOf{titleProbe.width(currentValueText(it))}+LayoutDefinitions.nativeControlHorizontalInset*2f
    // Maps each option's slot id to the text its button will show, so the form can size buttons
    // before they exist. The keys follow the same id scheme as the buttons created below.
    val optionTexts=linkedMapOf(
      "ship-shield" to I18n.text("targetTest.setup.shieldButton"),
      "target-system" to I18n.text("targetTest.setup.modSystemButton"),
      "original-mount" to I18n.text("targetTest.setup.mountButton"),
      "player-control" to I18n.text("targetTest.setup.manualButton"),
      "air-count-mode" to I18n.text(if(draft.settings.airCountMode) "targetTest.setup.countButton" else "targetTest.setup.timeButton"),
      "saturation" to I18n.text(
        if(draft.profile.wing!=null){if(draft.settings.saturation) "targetTest.setup.doubleWing" else "targetTest.setup.singleWing"}
        else{if(draft.settings.saturation) "targetTest.setup.denseMissiles" else "targetTest.setup.singleMissile"}),
      "tail" to I18n.text("targetTest.setup.tailButton"),
    )
    // The waves option shows its current value and the custom label joined by a middle dot.
    optionTexts["custom-waves"]=currentValueText(TargetTestCustomParameter.WAVES)+" \u00b7 "+I18n.text("targetTest.custom.button")
    TargetTestTrajectory.available.forEach{optionTexts["trajectory-${it.name}"]=I18n.text(it.labelKey)}
    TargetTestTarget.values().forEach{optionTexts["target-${it.name}"]=I18n.text(it.labelKey)}
    TargetTestAttackAngle.values().forEach{optionTexts["angle-${it.name}"]=I18n.text(it.labelKey)}
    // Keys use the integer part, so a distance of 750f becomes "distance-750", matching the button
    // ids built later.
    TargetTestProfile.DISTANCES.forEach{optionTexts["distance-${it.toInt()}"]=it.toInt().toString()}
    TargetTestSettings.ARMOR_PRESETS.forEach{optionTexts["armor-${it.toInt()}"]=it.toInt().toString()}
    TargetTestSettings.EFFICIENCY_PRESETS.forEach{optionTexts["efficiency-$it"]=it.toString()}
    // A speed of 0 is labelled as native speed rather than "0".
    listOf(0f,200f,400f,600f).forEach{optionTexts["speed-${it.toInt()}"]=if(it==0f) I18n.text("targetTest.settings.nativeSpeed") else it.toInt().toString()}
    // In air-defense count mode, threat counts reuse the "duration-" keys. This matches the ids of
    // the threat-count buttons created further down.
    if(draft.profile.airDefense&&draft.settings.airCountMode){
      TargetTestSettings.THREAT_COUNTS.forEach{optionTexts["duration-$it"]=I18n.text("targetTest.air.count","count" to it)}
    }else{
      listOf(5,10,20).forEach{optionTexts["duration-$it"]=I18n.text("targetTest.refit.duration","value" to it)}
    }
    // Every custom-value option shares the same button text, so they all measure the same width.
    listOf("armor","efficiency","speed","distance","duration","count").forEach{optionTexts["custom-$it"]=I18n.text("targetTest.custom.button")}
    // Each width passed here is the measured text plus two native horizontal insets. For example,
    // text 60 wide with an inset of 8 gives 76.
    val formView=TargetTestSetupFormView.describe(
      TargetTestSetupView.settingsContentWidth(frame.width,metrics),
      ResponsiveMetrics.forScreen(width,height),
      TargetTestTarget.values().map{it.name},
      draft.profile,
      draft.target,
      draft.settings.mount!=null,
      draft.settings.saturation,
      draft.settings.airCountMode,
      customParameter!=null,
      labelMinimumWidth,
      draft.settings.trajectory.nativeAI,
      (TargetTestScenarioGroups.categories.map{I18n.text(it.first)}+I18n.text("targetTest.custom.button")).maxOf{titleProbe.width(it)}+LayoutDefinitions.nativeControlHorizontalInset*2f,
      optionTexts.mapValues{titleProbe.width(it.value)+LayoutDefinitions.nativeControlHorizontalInset*2f},
    )
    // The editor component exists only while a custom parameter is being edited.
    customParameter?.let{parameter->
      component(slots,intents,plugin,"custom-editor"){form,rect,context->
        val holder=form.createUIElement(rect.width,rect.height,false)
        // Shows either the allowed range or the invalid-input message, with the parameter name,
        // lower bound for this draft, maximum and integer-or-number wording.
        NativeControls.paragraph(holder,I18n.text(if(customError) "targetTest.custom.invalid" else "targetTest.custom.range",
          "name" to I18n.text(parameter.key),
          "min" to parameter.lower(draft),
          "max" to parameter.maximum,
          "integer" to I18n.text(if(parameter.integer) "targetTest.custom.integer" else "targetTest.custom.number")),
          color=if(customError) UiPalette.detailChange(-1) else UiPalette.reportValue())
        // The inline layout receives `heightSoFar` so the input row sits below the paragraph. The
        // Apply and Cancel widths come from their button text plus insets.
        val inputHeight=TargetTestSpacing.controlHeight(metrics); val editor=NumberDialogLayout.inline(rect.width,rect.height,holder.heightSoFar,inputHeight,TargetTestSpacing.contentGap,Typography.measure(I18n.text("targetTest.custom.apply"),"button")+LayoutDefinitions.nativeControlHorizontalInset*2f,Typography.measure(I18n.text("targetTest.custom.cancel"),"button")+LayoutDefinitions.nativeControlHorizontalInset*2f)
        // The last two callbacks tie the input's activity to the tree context's `isActive`.
        customInput=TextInputControl(form,editor.input.width,editor.input.height,customText,metrics,16,false,
          {enqueue(CustomAction.APPLY)},{enqueue(CustomAction.CANCEL)},{context.isContentActive()},{context.isContentActive()})
        // Registers the input with the tree context under the editor key, so its cleanup is
        // handled with the component.
        context.deferCleanup("custom-editor",checkNotNull(customInput))
        // The input is placed on the form itself, so the slot rect's offset is added. The buttons
        // go into `holder`, which is placed at the rect origin below, so their coordinates stay
        // holder-relative.
        customInput!!.panel.position.inTL(rect.x+editor.input.x,rect.y+editor.input.y)
        NativeControls.actionButton(holder,I18n.text("targetTest.custom.apply"),CustomAction.APPLY,editor.apply.width,editor.apply.height).position.inTL(editor.apply.x,editor.apply.y)
        NativeControls.actionButton(holder,I18n.text("targetTest.custom.cancel"),CustomAction.CANCEL,editor.cancel.width,editor.cancel.height).position.inTL(editor.cancel.x,editor.cancel.y)
        form.addUIElement(holder).inTL(rect.x,rect.y)
      }
    }
    section(slots,intents,plugin,"scenario-title","targetTest.setup.scenario",level=1)
    // Each category button selects the category's representative profile. It shows as selected
    // when the current profile falls in the same category.
    TargetTestScenarioGroups.categories.forEach{(key,representative)->
      button(root,slots,intents,plugin,"category-$key",I18n.text(key),TargetTestComparison.Command.Profile(representative)){
        TargetTestScenarioGroups.category(draft.profile)==TargetTestScenarioGroups.category(representative)
      }
    }
    // Target slots shown depend on the current profile.
    TargetTestScenarioGroups.customSlots(draft.profile).forEach{targetSlot(root,intents,slots,plugin,it)}
    TargetTestScenarioGroups.visibleGroups(draft.profile).forEach{(key,profiles)->
      section(slots,intents,plugin,key,key,level=2)
      profiles.forEach{profile->
        val id="profile-${profile.name}"
        // Profile cards capture `root` and `intents` so they can add their own selection outlines.
        component(slots,intents,plugin,id){form,rect,context->profileCard(form,rect,context,profile,id,width,height,root,intents)}
      }
    }
    section(slots,intents,plugin,"conditions-title","targetTest.setup.conditions",level=1)
    // Target kinds are offered only for the SUSTAINED profile. The `visible` lambda repeats the
    // condition so it can be re-evaluated later.
    if(draft.profile==TargetTestProfile.SUSTAINED){
      section(slots,intents,plugin,"target-title","targetTest.setup.targets")
      TargetTestTarget.values().forEach{kind->
        button(root,slots,intents,plugin,"target-${kind.name}",I18n.text(kind.labelKey),TargetTestComparison.Command.Target(kind),
          visible={draft.profile==TargetTestProfile.SUSTAINED}){draft.target==kind}
      }
    }
    if(!draft.profile.airDefense&&draft.profile!=TargetTestProfile.SUSTAINED){
      button(root,slots,intents,plugin,"ship-shield",I18n.text("targetTest.setup.shieldButton"),TargetTestComparison.Command.ShipShield,
        visible={!draft.profile.airDefense&&draft.profile!=TargetTestProfile.SUSTAINED},
        hint=I18n.text("targetTest.settings.shipShield")){draft.settings.shipShield}
    }
    // Any failure while resolving the variant or hull counts as not modded. Only the two listed
    // source ids are treated as base game.
    if(draft.profile.supportsTargetSystem){
      // Target systems from other mods than the base game get a warning instead of the plain hint.
      val modSystem=runCatching{TargetTestShipVariants.resolve(draft.profile.variant).hullSpec.sourceMod?.id}.getOrNull()
        ?.let{it!="starsector"&&it!="__calvavo_vanilla__"}?:false
      button(root,slots,intents,plugin,"target-system",I18n.text(if(modSystem) "targetTest.setup.modSystemButton" else "targetTest.setup.systemButton"),TargetTestComparison.Command.TargetSystem,
        hint=I18n.text(if(modSystem) "targetTest.settings.modTargetSystemWarning" else "targetTest.settings.targetSystem"),
        color=if(modSystem) UiPalette.detailChange(-1) else UiPalette.accent()){draft.settings.targetSystem}
    }
    // Armor presets apply only to SUSTAINED runs against a non-STRUCTURE target.
    if(draft.profile==TargetTestProfile.SUSTAINED&&draft.target!=TargetTestTarget.STRUCTURE){
      section(slots,intents,plugin,"armor-title","targetTest.settings.armorShort")
      custom(root,slots,intents,plugin,TargetTestCustomParameter.ARMOR,"custom-armor")
      TargetTestSettings.ARMOR_PRESETS.forEach{value->
        val id="armor-${value.toInt()}"
        button(root,slots,intents,plugin,id,value.toInt().toString(),TargetTestComparison.Command.Armor(value),
          visible={draft.profile==TargetTestProfile.SUSTAINED&&draft.target!=TargetTestTarget.STRUCTURE}){draft.settings.armor==value}
      }
    }
    // Shield efficiency is offered only when the SUSTAINED target is SHIELD.
    if(draft.profile==TargetTestProfile.SUSTAINED&&draft.target==TargetTestTarget.SHIELD){
      section(slots,intents,plugin,"efficiency-title","targetTest.settings.efficiencyShort")
      custom(root,slots,intents,plugin,TargetTestCustomParameter.EFFICIENCY,"custom-efficiency")
      TargetTestSettings.EFFICIENCY_PRESETS.forEach{value->
        val id="efficiency-$value"
        button(root,slots,intents,plugin,id,value.toString(),TargetTestComparison.Command.Efficiency(value),
          visible={draft.profile==TargetTestProfile.SUSTAINED&&draft.target==TargetTestTarget.SHIELD}){draft.settings.shieldEfficiency==value}
      }
    }
    // Moving profiles get the flyby hull cards, a ship target slot and the trajectory choice.
    if(draft.profile.moving){
      section(slots,intents,plugin,"flyby-hull-title","targetTest.settings.flybyHull")
      TargetTestSettings.FLYBY_HULLS.forEach{hull->
        val id="flyby-hull-${hull.name}"
        component(slots,intents,plugin,id){form,rect,context->flybyHullCard(form,rect,context,hull,id,width,height,root,intents)}
      }
      targetSlot(root,intents,slots,plugin,TargetTestCatalogKind.SHIP,true)
      section(slots,intents,plugin,"trajectory-title","targetTest.settings.trajectory")
      TargetTestTrajectory.available.forEach{path->
        val id="trajectory-${path.name}"
        button(root,slots,intents,plugin,id,I18n.text(path.labelKey),TargetTestComparison.Command.Trajectory(path),
          hint=when(path){
            TargetTestTrajectory.AI_WAYPOINT->I18n.text("targetTest.trajectory.aiWaypointHint")
            TargetTestTrajectory.AI->I18n.text("targetTest.trajectory.aiHint")
            else->null
          }){draft.settings.trajectory==path}
      }
      // Speed choices are hidden for trajectories flagged `nativeAI`. A speed of 0 selects the
      // native speed.
      if(!draft.settings.trajectory.nativeAI){
        section(slots,intents,plugin,"speed-title","targetTest.settings.speed")
        custom(root,slots,intents,plugin,TargetTestCustomParameter.SPEED,"custom-speed")
        listOf(0f,200f,400f,600f).forEach{value->
          val id="speed-${value.toInt()}"
          button(root,slots,intents,plugin,id,if(value==0f) I18n.text("targetTest.settings.nativeSpeed") else value.toInt().toString(),TargetTestComparison.Command.Speed(value),
            visible={draft.profile.moving}){draft.settings.flybySpeed==value}
        }
      }
    }
    if(draft.settings.mount!=null){
      val mount=draft.settings.mount
      // The hint adds the mount's kind (turret or hardpoint), angle and arc on a second line.
      button(root,slots,intents,plugin,"original-mount",I18n.text("targetTest.setup.mountButton"),TargetTestComparison.Command.OriginalMount,
        visible={draft.settings.mount!=null},
        hint=I18n.text("targetTest.settings.originalMount")+'\n'+
          (if(mount==null) I18n.text("targetTest.settings.mountMissing")
          else I18n.text("targetTest.settings.mountInfo",
            "kind" to I18n.text(if(mount.turret) "targetTest.settings.turret" else "targetTest.settings.hardpoint"),
            "angle" to mount.angle,
            "arc" to mount.arc))){draft.settings.originalMount}
    }
    if(draft.profile.airDefense){
      section(slots,intents,plugin,"air-title","targetTest.setup.incoming",level=2)
      section(slots,intents,plugin,"air-scale-title","targetTest.air.saturation")
      section(slots,intents,plugin,"air-mode-title","targetTest.setup.endBy")
      // A waves value is editable only for missile threats with saturation on.
      if(draft.profile.wing==null&&draft.settings.saturation){
        custom(root,slots,intents,plugin,TargetTestCustomParameter.WAVES,"custom-waves")
      }
      button(root,slots,intents,plugin,"air-count-mode",I18n.text(if(draft.settings.airCountMode) "targetTest.setup.countButton" else "targetTest.setup.timeButton"),TargetTestComparison.Command.AirCountMode,
        hint=I18n.text(if(draft.settings.airCountMode) "targetTest.air.countHint" else "targetTest.air.timedHint")){draft.settings.airCountMode}
      button(root,slots,intents,plugin,"saturation",I18n.text(
          if(draft.profile.wing!=null){if(draft.settings.saturation) "targetTest.setup.doubleWing" else "targetTest.setup.singleWing"}
          else{if(draft.settings.saturation) "targetTest.setup.denseMissiles" else "targetTest.setup.singleMissile"}),TargetTestComparison.Command.Saturation,
        hint=I18n.text(when{
          // In timed mode the timed hint is shown whatever the wing setting, since the `when`
          // checks count mode first.
          !draft.settings.airCountMode->"targetTest.air.timedHint"
          draft.profile.wing!=null->"targetTest.air.saturationWings"
          else->"targetTest.air.saturationMissiles"
        })){draft.settings.saturation}
      section(slots,intents,plugin,"angle-title","targetTest.angle.title")
      TargetTestAttackAngle.values().forEach{angle->
        val id="angle-${angle.name}"
        button(root,slots,intents,plugin,id,I18n.text(angle.labelKey),TargetTestComparison.Command.AttackAngle(angle),
          visible={draft.profile.airDefense}){draft.attackAngle==angle}
      }
    }
    section(slots,intents,plugin,"distance-title","targetTest.setup.distance")
    section(slots,intents,plugin,"fire-title","targetTest.setup.firing",level=2)
    section(slots,intents,plugin,"stop-title","targetTest.setup.observation",level=2)
    custom(root,slots,intents,plugin,TargetTestCustomParameter.DISTANCE,"custom-distance")
    TargetTestProfile.DISTANCES.forEach{distance->
      val id="distance-${distance.toInt()}"
      button(root,slots,intents,plugin,id,distance.toInt().toString(),TargetTestComparison.Command.SelectDistance(distance),
        visible={draft.profile.acceptsDistance(distance)}){draft.distance==distance}
    }
    // Duration and tail apply unless the air-defense test ends by count. Count mode gets
    // threat-count buttons only for single missiles, and wings or saturation in count mode get
    // neither block.
    if(!draft.profile.airDefense||!draft.settings.airCountMode){
      custom(root,slots,intents,plugin,TargetTestCustomParameter.DURATION,"custom-duration")
      section(slots,intents,plugin,"duration-title","targetTest.setup.duration")
      listOf(5f,10f,20f).forEach{duration->
        val id="duration-${duration.toInt()}"
        button(root,slots,intents,plugin,id,I18n.text("targetTest.refit.duration","value" to duration.toInt()),TargetTestComparison.Command.SelectDuration(duration)){draft.seconds==duration}
      }
      section(slots,intents,plugin,"tail-title","targetTest.setup.tail")
      button(root,slots,intents,plugin,"tail",I18n.text("targetTest.setup.tailButton"),TargetTestComparison.Command.Tail,
        hint=I18n.text("targetTest.tail.option")+'\n'+I18n.text("targetTest.tail.skipped")){draft.observeTail}
    }else if(draft.profile.wing==null&&!draft.settings.saturation){
      custom(root,slots,intents,plugin,TargetTestCustomParameter.COUNT,"custom-count")
      section(slots,intents,plugin,"duration-title","targetTest.air.countTitle")
      TargetTestSettings.THREAT_COUNTS.forEach{count->
        val id="duration-$count"
        // Threat-count buttons reuse the "duration-" id prefix, matching the option text keys
        // built earlier.
        button(root,slots,intents,plugin,id,I18n.text("targetTest.air.count","count" to count),TargetTestComparison.Command.SelectThreatCount(count)){draft.settings.threatCount==count}
      }
    }
    button(root,slots,intents,plugin,"player-control",I18n.text("targetTest.setup.manualButton"),TargetTestComparison.Command.PlayerControl,
      hint=I18n.text("targetTest.settings.playerControl")){draft.settings.playerControl}
    // Every leaf the form describes must have exactly one registered slot and vice versa.
    // Otherwise this throws `IllegalStateException` before anything is mounted.
    check(slots.keys==formView.keys){"setup_bindings_do_not_match_form"}
    // The status line picks the first of: notice, error, unsupported draft, then the fixture
    // message chosen by the first sample's variant id.
    val description=TargetTestSetupView.description(0L,frame.width,metrics,
      I18n.text(if(single) "targetTest.refit.singleSetup" else "targetTest.refit.setupTitle"),
      I18n.text(if(single) "targetTest.refit.singleSummary" else "targetTest.refit.pair","a" to weaponName(a),"b" to weaponName(b))+
        (if(draft.settings.playerControl) " \u00b7 "+I18n.text("targetTest.player.mode") else ""),
      notice?:error?.let{I18n.text("targetTest.refit.failure","reason" to it)}?:
        if(!draft.ready) I18n.text("targetTest.refit.unsupported")
        else I18n.text(if(draft.confirm()?.samples?.firstOrNull()?.variantId=="calvavo_target_platform") "targetTest.refit.fixture" else "targetTest.refit.legacyFixture"),
      single,draft.ready,formView.root)
    // The workspace slot renders weapon slots and the compact theory into one non-scrolling
    // element sized to the budget. It then reports its dimensions and returns a lease of the
    // budget height.
    slots["workspace"]=object:UiExternalContent{
      override fun prepare(context:UiContentPreparation):UiContentLease{
        val cell=LayoutRect(0f,0f,context.budget.width,context.budget.height)
        val contentWidth=TargetTestRefitDialogLayout.workspaceContentWidth(cell.width)
        val content=context.surface.createUIElement(contentWidth,cell.height,false)
        renderWeaponSlots(content,contentWidth,context.surface,ResponsiveMetrics.forScreen(width,height),{context.isContentActive()},{enqueue(it)})
        reportRenderer().renderCompactSetupTheory(content,contentWidth,cell.height-content.heightSoFar)
        context.surface.addUIElement(content).inTL(0f,0f)
        observe("setup-workspace-content",mapOf(
          "width" to cell.width,
          "height" to cell.height,
          "contentWidth" to contentWidth,
          "nativeHorizontalInset" to LayoutDefinitions.nativeControlHorizontalInset,
          "contentHeight" to content.heightSoFar,
          "scrolling" to false))
        return TargetTestResultLease(context.budget.height)
      }
    }
    val treeBindings=UiTreeBindings(slots)
    val owner=object:UiTreeOwner{
      override fun isContentActive()=!closed
      // Input is blocked while a selection dialog is open or `nativeNumberOpen` is set.
      override fun inputAdmission()=if(!selectors.isOpen&&!nativeNumberOpen) UiInputAdmission.ALLOWED else UiInputAdmission.BLOCKED
      override fun action(value:UiTreeAction){
        // Only "start" and "close" are accepted. Any other action id throws
        // `IllegalStateException`.
        enqueue(when(value.actionId){
          "start"->Action.START
          "close"->Action.CLOSE
          else->throw IllegalStateException("unknown_setup_action:${value.actionId}")
        })
      }
    }
    // On mount failure, the cleanup handle carried by the exception is kept in `setupTree`, so the
    // next rebuild's `close` releases it before the failure propagates.
    setupTree=try{
      UiTrees.mount(root,UiBudget(0f,0f,frame.width,frame.height),description,owner,UiTreeDriveMode.NATIVE,treeBindings)
    }catch(failure:UiTreeMountException){
      setupTree=failure.cleanup
      throw failure
    }
    // Restoring at the tree's current revision puts the settings scroll back where it was before
    // the rebuild.
    setupTree?.let{it.restoreScrollOffset(it.revision(),"settings",setupOffset)}
    // `checkNotNull` throws if a known cell has no bounds in the mounted tree.
    val cells=TargetTestSetupView.cells.associateWith{key->
      val bounds=checkNotNull(setupTree?.boundsInRoot(key))
      LayoutRect(bounds.x,bounds.y,bounds.width,bounds.height)
    }
    val settingsBounds=checkNotNull(setupTree?.boundsInRoot("setup-form"))
    // Form leaf geometry relative to the settings form itself.
    val setupGeometry=formView.keys.associateWith{key->
      val bounds=checkNotNull(setupTree?.boundsInRoot(key))
      // Offsets are made relative to the form. A leaf at x 420 in a form starting at x 400 is
      // reported at x 20.
      LayoutRect(bounds.x-settingsBounds.x,bounds.y-settingsBounds.y,bounds.width,bounds.height)
    }
    panel=root
    // Reports how many selection outlines exist, how many are logically selected and how many
    // native buttons are checked.
    observe("setup-selection-visuals",mapOf(
      "profile" to draft.profile.name,
      "cards" to intents.size,
      "selectedCount" to intents.count{it.selected()},
      "nativeCheckedCount" to intents.count{it.button.isChecked},
      "selectedFillAlpha" to LayoutDefinitions.selectedCardFillAlpha,
      "selectedInnerInset" to LayoutDefinitions.selectedCardInset,
      "selectionVisual" to "foreground-outline",
      "idleBorder" to "shared-native-item-border"))
    // Snapshot of the panel's layout and draft settings. `roundCount` is 1 for a single-weapon
    // test and 2 for a comparison.
    observe("refit-setup-panel",mapOf(
      "a" to a,
      "b" to b,
      "single" to single,
      "roundCount" to if(single) 1 else 2,
      "ready" to draft.ready,
      "frame" to frame,
      "contentPadding" to metrics.contentPadding,
      "sidebarPadding" to metrics.padding,
      "inputSurface" to inputSurface?.javaClass?.name,
      "inputParent" to inputSurface?.parent?.javaClass?.name,
      "cells" to cells,
      "setupCells" to setupGeometry,
      "formLeafCount" to formView.keys.size,
      "setupStyle" to "sectioned-settings",
      "assembly" to "shared-ui-tree-form",
      "screenWidth" to width,
      "screenHeight" to height,
      "shipShield" to draft.settings.shipShield,
      "armor" to draft.settings.armor,
      "shieldEfficiency" to draft.settings.shieldEfficiency,
      "flybySpeed" to draft.settings.flybySpeed,
      "originalMount" to draft.settings.originalMount,
      "attackAngle" to draft.attackAngle.name,
      "profile" to draft.profile.name,
      "targetMode" to draft.target.name,
      "airValidity" to null,
      "distance" to draft.distance,
      "firingSeconds" to draft.seconds))
  }

    // ---- from TargetTestRefitDialog.5.kt

    /*
     * Builds the result screen as a shared UI tree, or updates the existing one,
     * and then records the layout and the observed values.
     */
    private fun buildResult(width: Float, height: Float) {
        val outcome = checkNotNull(result)
        val metrics = ResponsiveMetrics.forScreen(width, height)
        val preResultFrame = DialogLayout.frame(width, height, metrics)
        // Saves the offset under the old page before anything changes. Example: scrolled to 120 on
        // OVERVIEW, then switching to DETAILS stores 120 for OVERVIEW, and DETAILS later restores
        // its own value, 0 at first.
        resultTree?.scrollOffset("results")?.toFloat()?.let { pageOffsets[scrollPage] = it }
        val plan = outcome.plan
        val a = plan.samples.first().weaponId
        val b = plan.samples.getOrNull(1)?.weaponId
        // Revision is one past the mounted tree's revision, or 0 before the first mount. The
        // summary key is singleSummary for one sample, pair when the first sample uses the
        // target-platform variant, and legacyPair otherwise. The status line prefers `notice`,
        // then the formatted `error`.
        val description = TargetTestResultView.description(resultTree?.revision()?.plus(1L) ?: 0L, metrics,
            I18n.text(if (plan.single) "targetTest.refit.singleResults" else "targetTest.refit.resultsTitle"),
            I18n.text(
                if (plan.single) "targetTest.refit.singleSummary" else if (plan.samples.first().variantId == "calvavo_target_platform") "targetTest.refit.pair" else "targetTest.refit.legacyPair",
                "a" to weaponName(a), "b" to weaponName(b)
            ) + if (plan.settings.playerControl) " · ${I18n.text("targetTest.player.mode")}" else "",
            notice ?: error?.let { I18n.text("targetTest.refit.failure", "reason" to it) }.orEmpty(), reportPage, plan.profile.airDefense, canRepeat
        )
        val availableBudget = UiBudget(0f, 0f, preResultFrame.width, preResultFrame.height)
        // Created only once. Its background plugin reads `panel` on every render, so nothing is
        // drawn until the panel is stored after a successful build.
        val targetPanel = panel ?: Global.getSettings().createCustom(preResultFrame.width, preResultFrame.height,
            object : BaseCustomUIPanelPlugin() {
                override fun renderBelow(alphaMult: Float) {
                    val current = panel?.position ?: return
                    val window = GameWindowLayout.resolve(Global.getSettings())
                    drawBackground(window.width, window.height, current.x, current.y, current.width, current.height, alphaMult)
                }
            }
        )
        // The size before resizing is kept so the catch block can roll it back.
        val oldWidth = targetPanel.position.width
        val oldHeight = targetPanel.position.height
        if (oldWidth != preResultFrame.width || oldHeight != preResultFrame.height) targetPanel.position.setSize(preResultFrame.width, preResultFrame.height)
        try {
            val tree = resultTree
            if (tree == null) {
                val owner = object : UiTreeOwner {
                    override fun isContentActive() = !closed
                    // Tree input is blocked while a selection dialog or a native number entry is
                    // open.
                    override fun inputAdmission() = if (selectors.isOpen || nativeNumberOpen) UiInputAdmission.BLOCKED else UiInputAdmission.ALLOWED
                    // Ids other than repeat, close and setup must be "page-" plus a page name; for
                    // example "page-details" becomes DETAILS. Any other id makes `valueOf` throw.
                    override fun action(value: UiTreeAction) = enqueue(when (value.actionId) { "repeat" -> Action.REPEAT; "close" -> Action.CLOSE; "setup" -> Action.SETUP; else -> ReportCommand.valueOf(value.actionId.removePrefix("page-").uppercase()) })
                }
                resultTree = try { UiTrees.mount(targetPanel, availableBudget, description, owner, UiTreeDriveMode.NATIVE, UiTreeBindings(mapOf(
                    "report" to object : UiExternalContent {
                        override fun measure(width: Float, contentRevision: Long): Float = super.measure(width, contentRevision)

                        override fun prepare(context: UiContentPreparation): UiContentLease {
                            // Clearing first means the geometry holds only the cards from this
                            // rendering pass.
                            reportGeometry.clear()
                            val prepared = NativeControls.prepareElement(context.surface, context.budget.width, context.budget.height)
                            reportRenderer().renderResult(prepared.element, context.budget.width, outcome)
                            // The height is read after rendering, because the element only grows
                            // while the renderer adds to it.
                            val contentHeight = prepared.element.heightSoFar
                            prepared.mount(context.surface, 0f, 0f)
                            // Recorded for the `reportColumns` and `reportContentWidth`
                            // observations.
                            resultContentWidth = context.budget.width
                            return TargetTestResultLease(contentHeight)
                        }
                    }
                ))) } catch (failure: UiTreeMountException) {
                    // Stores the handle carried by the exception before rethrowing, so the outer
                    // catch still restores the panel size.
                    resultTree = failure.cleanup
                    throw failure
                }
            } else {
                val oldBounds = checkNotNull(tree.bounds("result-page"))
                // If the page bounds already match the budget and the same page is shown, no
                // region is rebuilt. Otherwise, for example after the frame grows from 800 to 900
                // wide or another page is chosen, the results, navigation and footer subtrees are
                // replaced.
                val replacements = if (oldBounds.width == availableBudget.width && oldBounds.height == availableBudget.height && scrollPage == reportPage) emptySet() else setOf("results", "navigation", "footer")
                // The update is made against the current revision and must come back APPLIED; any
                // other status throws.
                check(tree.update(tree.revision(), UiTreeUpdate(description, TargetTestResultView.keys, replacements), availableBudget) == UiUpdateStatus.APPLIED) { "target_result_tree_update_failed" }
            }
            val mounted = checkNotNull(resultTree)
            // Restores the saved offset for the page now shown, but only when a scrollable results
            // region exists.
            check(mounted.scrollOffset("results") == null || mounted.restoreScrollOffset(mounted.revision(), "results", pageOffsets[reportPage] ?: 0f) == UiUpdateStatus.APPLIED)
            scrollPage = reportPage
            // Positioned and stored only after the mount or update succeeded, so a failed first
            // build leaves `panel` null.
            targetPanel.position.setLocation(preResultFrame.x, preResultFrame.y)
            panel = targetPanel
            // Collects root-relative bounds for every result cell; a missing cell fails the check.
            val cells = TargetTestResultView.cells.associateWith { key ->
                val bounds = checkNotNull(mounted.boundsInRoot(key))
                LayoutRect(bounds.x, bounds.y, bounds.width, bounds.height)
            }
            // Sends a diagnostic snapshot of plan settings, frame, cells, fonts, colors and card
            // geometry once the tree is in place.
            observe("refit-result-panel", mapOf(
                "a" to a, "b" to b, "single" to plan.single, "roundCount" to plan.samples.size,
                "ready" to draft.ready, "frame" to preResultFrame, "cells" to cells,
                "reportColumns" to TargetTestReportGrid.columns(resultContentWidth),
                "reportFonts" to mapOf("heading" to Typography.font("reportHeading"), "hero" to Typography.font("reportHero"), "body" to Typography.font("body")),
                "reportColors" to UiPalette.reportDiagnosticFields(), "reportCards" to reportGeometry.toList(), "reportContentWidth" to resultContentWidth, "reportPage" to reportPage.name,
                "reportStyle" to "sectioned-report", "assembly" to "shared-ui-tree", "treeRevision" to mounted.revision(),
                "inputSurface" to inputSurface?.javaClass?.name, "inputParent" to inputSurface?.getParent()?.javaClass?.name,
                "screenWidth" to width, "screenHeight" to height,
                "shipShield" to plan.settings.shipShield, "armor" to plan.settings.armor, "shieldEfficiency" to plan.settings.shieldEfficiency,
                "flybySpeed" to plan.settings.flybySpeed, "originalMount" to plan.settings.originalMount,
                "attackAngle" to plan.attackAngle.name, "profile" to plan.profile.name,
                "targetMode" to plan.target.name, "airValidity" to outcome.rounds.map { TargetTestReportPresentation.airFields(it.air) },
                "distance" to plan.distance, "firingSeconds" to plan.samples.first().firingSeconds
            ))
        } catch (failure: Throwable) {
            // Any failure reverts the panel to the size it had before this build, then rethrows.
            if (targetPanel.position.width != oldWidth || targetPanel.position.height != oldHeight) targetPanel.position.setSize(oldWidth, oldHeight)
            throw failure
        }
    }
    // A new renderer is made for each preparation with the current page, and it shares
    // `reportGeometry` so the recorded cards end up in the snapshot.
    private fun reportRenderer() = TargetTestReportRenderer(draft, result, reportPage, showNotes, reportGeometry, observe)

    // ---- from TargetTestRefitDialog.6.kt
    /**
     * Paints three layers: a full-window black scrim, then the report surface rectangle, then an
     * accent border around it.
     */
    internal fun drawBackground(windowWidth: Float, windowHeight: Float, x: Float, y: Float, width: Float, height: Float, alpha: Float) {
        glPushAttrib(GL_ALL_ATTRIB_BITS)
        try {
            glDisable(GL_TEXTURE_2D)
            glEnable(GL_BLEND)
            glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA)
            // The scrim uses 55% of the given alpha, so alpha 1.0 gives 0.55 and alpha 0.5 gives
            // 0.275. The surface itself uses the full alpha.
            glColor4f(0f, 0f, 0f, alpha * 0.55f)
            glRectf(0f, 0f, windowWidth, windowHeight)
            val surface = UiPalette.reportSurface()
            glColor4f(surface.red / 255f, surface.green / 255f, surface.blue / 255f, alpha)
            glRectf(x, y, x + width, y + height)
            val accent = UiPalette.accent()
            glColor4f(accent.red / 255f, accent.green / 255f, accent.blue / 255f, alpha)
            drawBorder(x, y, x + width, y + height)
        } finally {
            // Popped in `finally`, so the texture, blend and colour changes never leak, even if
            // `drawBorder` throws.
            glPopAttrib()
        }
    }

    private fun renderWeaponSlots(
        tip: TooltipMakerAPI,
        width: Float,
        host: UIPanelAPI,
        metrics: ResponsiveMetrics,
        qualified: () -> Boolean,
        submit: (Any) -> Unit,
    ) {
        val sides = listOf(TargetTestSelection.Side.A, TargetTestSelection.Side.B)
        val titleHeight = LayoutDefinitions.sectionHeadingHeight
        // An empty side gets null, so the layout plans no remove button for it. A filled side
        // reserves the width of the remove label plus one heading height.
        val clearWidths = sides.map { side ->
            if ((if (side == TargetTestSelection.Side.A) draft.a else draft.b) == null) null
            else Typography.measure(
                I18n.text("targetTest.catalog.remove"),
                "filter",
            ) + titleHeight
        }
        val plan = TargetTestRefitDialogLayout.weaponSlots(
            width,
            titleHeight,
            metrics.contentGap,
            TargetTestSpacing.contentGap,
            clearWidths,
        )
        // The row is built on `host` only to create its children. It is moved into the tooltip
        // further down.
        val controls = FilterRow(host, width, plan.bounds.height, host, false, canInteract = qualified)
        val nativeSlots = mutableListOf<String>()
        sides.forEachIndexed { index, side ->
            val slot = plan.slots[index]
            val id = if (side == TargetTestSelection.Side.A) draft.a else draft.b
            val titleCell = slot.title
            val title = controls.panel.createUIElement(titleCell.width, titleHeight, false)
            NativeControls.heading(title, I18n.text("targetTest.catalog.slot", "side" to side.name))
            controls.panel.addUIElement(title).inTL(titleCell.x, titleCell.y)
            slot.clear?.let {
                controls.renderButton(
                    it,
                    FilterRow.ButtonSpec(I18n.text("targetTest.catalog.remove")),
                    ChooseWeaponClick(submit, side),
                )
            }
            // `runCatching` turns an unknown weapon id into null, which makes the slot fall back
            // to a plain text button.
            val spec = id?.let { runCatching { Global.getSettings().getWeaponSpec(it) }.getOrNull() }
            val previous = spec
                ?.let { NativeWeaponCatalogItem.create(it, slot.card.width, slot.card.height).getOrNull() }
            // Submits the side only when `pendingContains` reports it is not already pending, so
            // repeated clicks do not queue it twice.
            val decoded = {
                if (!pendingContains(side)) {
                    submit(side)
                }
                Unit
            }
            // A native catalog card is preferred whenever the spec and card can be built. Those
            // sides are listed in `nativeSlots` for the observation.
            if (previous != null) {
                controls.nativeButton(previous, slot.card, action = decoded)
                nativeSlots += side.name
            } else {
                controls.renderButton(
                    slot.card,
                    FilterRow.ButtonSpec(if (id == null) I18n.text("targetTest.catalog.empty") else weaponName(id), selected = true),
                    decoded,
                )
            }
        }
        // The panel is detached from `host` before `addCustom` so it ends up with a single parent.
        host.removeComponent(controls.panel)
        tip.addCustom(controls.panel, metrics.contentGap)
        observe(
            "setup-weapon-slots",
            mapOf(
                "native" to nativeSlots,
                "editable" to true,
                "slots" to plan.slots.map { it.id to it.bounds.copy() },
                "single" to draft.single,
                "geometryOwner" to "ui-tree-selected-slots",
            ),
        )
    }

    private fun closeAttempt(failures: MutableList<Throwable>, cleanup: () -> Unit) {
        // Any failure is added to `failures` instead of thrown, so the caller can run every
        // cleanup step and inspect all errors afterwards.
        runCatching(cleanup).onFailure { failures += it }
    }

    private fun closeRetainedContentAttempt(failures: MutableList<Throwable>, cleanup: () -> Unit) {
        closeAttempt(failures, cleanup)
    }


    private fun buildContentComponent(
        contentBindings: LinkedHashMap<String, UiExternalContent>,
        dialog: TargetTestRefitDialog,
        targetCards: List<SelectionOutline.Binding>,
        plugin: CustomUIPanelPlugin,
        id: String,
        render: (CustomPanelAPI, LayoutRect, UiContentPreparation) -> Unit,
    ) {
        // `put` returns the previous value, so any non-null result means the id was already bound,
        // and the check throws `IllegalStateException` with the id in the message. The map already
        // holds the new component at that point.
        check(contentBindings.put(id, ExternalContentComponent(dialog, targetCards, render, plugin)) == null) { "setup_duplicate_binding:$id" }
    }

    internal fun buildContentNativeButton(
    root: CustomPanelAPI?,
        dialog: TargetTestRefitDialog,
        id: String,
        text: String,
        command: Any,
        enabled: Boolean,
        host: CustomPanelAPI,
        box: LayoutRect,
        available: () -> Boolean,
        help: String?,
        afterCreate: (ButtonAPI, TooltipMakerAPI) -> Unit,
        color: Color,
        selected: () -> Boolean,
    ) {
        val tip = host.createUIElement(box.width, box.height, false)
        // The fitted label may be shorter than `text`. That difference is what later decides
        // whether a tooltip is added.
        val fitted = Typography.fitCheckboxButton(
            text,
            NativeControls.controlTextWidth(box.width),
            box.height,
        )
        // Commands that carry data are matched by type with `is`, and singleton commands by
        // equality. `ReportCommand` is in the list, so tabs also use checkbox bounds.
        val checkbox =
            command is TargetTestComparison.Command.Armor ||
                command is TargetTestComparison.Command.Efficiency ||
                command is TargetTestComparison.Command.Speed ||
                command is TargetTestComparison.Command.FlybyHull ||
                command is TargetTestComparison.Command.Trajectory ||
                command == TargetTestComparison.Command.ShipShield ||
                command == TargetTestComparison.Command.TargetSystem ||
                command == TargetTestComparison.Command.PlayerControl ||
                command == TargetTestComparison.Command.OriginalMount ||
                command is TargetTestComparison.Command.AttackAngle ||
                command is TargetTestComparison.Command.Profile ||
                command is TargetTestComparison.Command.Target ||
                command is TargetTestComparison.Command.SelectDistance ||
                command is TargetTestComparison.Command.SelectDuration ||
                command is TargetTestComparison.Command.SelectThreatCount ||
                command is TargetTestComparison.Command.SelectWaveCount ||
                command is ReportCommand ||
                command == TargetTestComparison.Command.AirCountMode ||
                command == TargetTestComparison.Command.Tail ||
                command == TargetTestComparison.Command.Saturation
        // The tab branch is tested first, so a `ReportCommand` never becomes an area checkbox even
        // though `checkbox` is true for it.
        val button = if (command is ReportCommand) {
            NativeControls.folderTab(
                tip,
                fitted,
                command,
                box.width,
                box.height,
            )
        } else if (checkbox) {
            NativeControls.areaCheckbox(
                tip,
                fitted,
                command,
                color,
                box.width,
                box.height,
            )
        } else {
            NativeControls.actionButton(
                tip,
                fitted,
                command,
                box.width,
                box.height,
            )
        }
        val presentation = if (checkbox) {
            NativeControls.areaCheckboxBounds(box)
        } else {
            NativeControls.actionButtonBounds(box)
        }
        host.addUIElement(tip).inTL(presentation.x, presentation.y)
        // Initial states come straight from the lambdas. `selectionVisuals` repeats these reads
        // when it refreshes.
        button.isEnabled = available()
        button.isChecked = selected()
        // A tooltip is added when help text exists or the label was shortened, and it falls back
        // to the full label. Its width is twice the box width, capped at 440: a 150-wide box gives
        // 300, and a 300-wide box gives 440.
        if (help != null || fitted != text) NativeControls.tooltip(
                button,
                tip,
                help ?: text,
                min(box.width * 2f, 440f),
                TooltipMakerAPI.TooltipLocation.ABOVE,
            )
        // The binding starts with the checked state just applied to the button.
        val binding = Binding(button, command, selected, available, button.isChecked)
        bindings += binding
        // `apply` writes to the button only when a flag differs, but it always records the new
        // checked value in the binding.
        selectionVisuals.add(
            selected = { available() to selected() },
            apply = { (enabled, checked) ->
                if (button.isEnabled != enabled) button.isEnabled = enabled
                if (button.isChecked != checked) button.isChecked = checked
                binding.checked = checked
            },
        )
        // Called last, so the caller's hook sees the button with its state, tooltip and bindings
        // already set up.
        afterCreate(button, tip)
    }

    /**
     * Adapts a render lambda to `UiExternalContent`. Instances are created only through
     * `buildContentComponent`, keyed by id.
     */
    private inner class ExternalContentComponent(
        private val dialog: TargetTestRefitDialog,
        private val cards: List<SelectionOutline.Binding>,
        private val render: (CustomPanelAPI, LayoutRect, UiContentPreparation) -> Unit,
        private val plugin: CustomUIPanelPlugin,
    ) : UiExternalContent {
        override fun prepare(context: UiContentPreparation): UiContentLease =
            TargetTestRefitContent(dialog, cards, render, plugin).prepare(context)
    }

    // The call forms buildContent uses for its slots: each puts one component under its id.
    private fun component(slots: LinkedHashMap<String, UiExternalContent>, intents: MutableList<SelectionOutline.Binding>, plugin: CustomUIPanelPlugin, id: String, render: (CustomPanelAPI, LayoutRect, UiContentPreparation) -> Unit) =
        buildContentComponent(slots, this, intents, plugin, id, render)

    private fun button(root: CustomPanelAPI, slots: LinkedHashMap<String, UiExternalContent>, intents: MutableList<SelectionOutline.Binding>, plugin: CustomUIPanelPlugin, id: String, text: String, command: Any, hint: String? = null, visible: () -> Boolean = { true }, color: Color = UiPalette.accent(), selected: () -> Boolean) =
        buildContentButton(root, slots, intents, plugin, id, text, command, true, visible, hint, color, selected)

    private fun section(slots: LinkedHashMap<String, UiExternalContent>, intents: MutableList<SelectionOutline.Binding>, plugin: CustomUIPanelPlugin, id: String, key: String, level: Int = 2) =
        buildContentSection(slots, intents, plugin, id, I18n.text(key), major = level == 1)

    private fun custom(root: CustomPanelAPI, slots: LinkedHashMap<String, UiExternalContent>, intents: MutableList<SelectionOutline.Binding>, plugin: CustomUIPanelPlugin, parameter: TargetTestCustomParameter, id: String) =
        buildContentCustom(root, slots, intents, plugin, parameter, id)

    private fun targetSlot(root: CustomPanelAPI, intents: MutableList<SelectionOutline.Binding>, slots: LinkedHashMap<String, UiExternalContent>, plugin: CustomUIPanelPlugin, kind: TargetTestCatalogKind, moving: Boolean = false) =
        buildContentTargetSlot(root, intents, slots, plugin, kind, moving)

    private fun buttonComponent(id: String, label: String, command: Any, enabled: Boolean, available: () -> Boolean, help: String?, color: Color, selected: () -> Boolean, root: CustomPanelAPI): (CustomPanelAPI, LayoutRect, UiContentPreparation) -> Unit =
        TargetTestButtonContent(id, label, command, enabled, available, help, color, selected, Ref.ObjectRef<CustomPanelAPI?>().apply { element = root }, this)

    private fun sectionComponent(major: Boolean, text: String, pad: Int): (CustomPanelAPI, LayoutRect, UiContentPreparation) -> Unit =
        { form, rect, _ ->
            val tip = form.createUIElement(rect.width, rect.height, false)
            if (major) NativeControls.heading(tip, text) else NativeControls.paragraph(tip, text, padding = pad.toFloat())
            form.addUIElement(tip).inTL(rect.x, rect.y)
        }

    private fun targetSlotComponent(moving: Boolean, kind: TargetTestCatalogKind, root: CustomPanelAPI, targetCards: MutableList<SelectionOutline.Binding>): (CustomPanelAPI, LayoutRect, UiContentPreparation) -> Unit =
        TargetSlotSetup(moving, kind, this, Ref.ObjectRef<CustomPanelAPI?>().apply { element = root }, targetCards)

    // A target slot's click opens the browser for its purpose while this root is the live panel.
    internal fun openCustomProfile(root: CustomPanelAPI, purpose: Any) = buildContentSubmit(this, root, purpose)

    private fun profileCard(form: CustomPanelAPI, rect: LayoutRect, context: UiContentPreparation, profile: TargetTestProfile, id: String, width: Float, height: Float, root: CustomPanelAPI, intents: MutableList<SelectionOutline.Binding>) =
        buildContentSelectableCard(intents, root, id, profile.displayName(), TargetTestComparison.Command.Profile(profile), form,
            TargetTestSetupLayout.card(rect, ResponsiveMetrics.forScreen(width, height).rowHeight), profile.wing) { draft.profile == profile }

    private fun flybyHullCard(form: CustomPanelAPI, rect: LayoutRect, context: UiContentPreparation, hull: TargetTestProfile, id: String, width: Float, height: Float, root: CustomPanelAPI, intents: MutableList<SelectionOutline.Binding>) =
        TargetTestShipCardContent(width, height, id, hull, this, intents, Ref.ObjectRef<CustomPanelAPI?>().apply { element = root })(form, rect, context)

    // The card form the ship card content calls.
    internal fun selectableCard(targetCards: MutableList<SelectionOutline.Binding>, root: Ref.ObjectRef<CustomPanelAPI?>, id: String, label: String, command: Any, host: CustomPanelAPI, model: Map<String, LayoutRect>, selected: () -> Boolean) =
        buildContentSelectableCard(targetCards, checkNotNull(root.element), id, label, command, host, model, null, selected)

    // ---- from TargetTestRefitDialog.7.kt
    // Wraps buttonComponent and hands it to buildContentComponent under the same id. By default,
    // available returns the enabled flag captured at build time, and selected is always false.
    private fun buildContentButton(
        root: CustomPanelAPI,
        contentBindings: LinkedHashMap<String, UiExternalContent>,
        targetCards: MutableList<SelectionOutline.Binding>,
        plugin: CustomUIPanelPlugin,
        id: String,
        label: String,
        command: Any,
        enabled: Boolean = true,
        available: () -> Boolean = { enabled },
        help: String? = null,
        color: Color = UiPalette.accent(),
        selected: () -> Boolean = { false },
    ) {
        buildContentComponent(contentBindings, this, targetCards, plugin, id, buttonComponent(id, label, command, enabled, available, help, color, selected, root))
    }

    // Adding the binding lets the outline follow this button, with the selected lambda evaluated
    // each time it is read.

    // The model must hold the keys select, title, image, body and values, because getValue throws
    // NoSuchElementException for any that are missing.
    private fun buildContentSelectableCard(
        targetCards: MutableList<SelectionOutline.Binding>,
        root: CustomPanelAPI,
        id: String,
        label: String,
        command: Any,
        host: CustomPanelAPI,
        model: Map<String, LayoutRect>,
        wingId: String? = null,
        selected: () -> Boolean,
    ) {
        // This is written only inside the tooltip-hint lambda, so the event at the end reports
        // false unless that lambda has already run.
        var stockDetail = false
        // The button has an empty label because the visible title is drawn separately. For a wing
        // card, a fighter tooltip is attached, and if that fails, a plain tooltip is used whose
        // width is twice the hitbox width capped at 440. For example, a width of 180 gives 360,
        // and 250 gives 440.
        buildContentNativeButton(
            root,
            this,
            id,
            "",
            command,
            true,
            host,
            model.getValue("select"),
            available = { true },
            help = if (wingId == null) label else null,
            // Wing cards show the stock fighter details; a plain title tooltip is used only if those could not be attached.
            afterCreate = { control, tip -> buildContentCardOutline(targetCards, control, selected); if (wingId != null) { stockDetail = NativeTooltip.attachFighter(control, wingId); if (!stockDetail) NativeControls.tooltip(control, tip, label, (model.getValue("select").width * 2f).coerceAtMost(440f), TooltipMakerAPI.TooltipLocation.ABOVE) } },
            color = UiPalette.accent(),
            selected = selected,
        )
        val title = model.getValue("title")
        // Shrinks or wraps the label to fit inside the title rectangle's usable text width and
        // height.
        val fitTitle = Typography.fitCheckboxButton(label, NativeControls.controlTextWidth(title.width), title.height)
        val labelPanel = host.createUIElement(title.width, title.height, false)
        NativeControls.paragraph(
            labelPanel,
            fitTitle,
            color = if (selected()) UiPalette.accent() else UiPalette.reportValue(),
        )
        host.addUIElement(labelPanel).inTL(title.x, title.y)
        observe("setup-selectable-card", mapOf("id" to id, "selected" to selected(), "structure" to "native-item", "tooltipOwner" to "card", "stockDetails" to stockDetail, "hitbox" to model.getValue("select"), "image" to model.getValue("image"), "title" to title, "body" to model.getValue("body"), "values" to model.getValue("values")))
    }

    // Only the WAVES parameter shows its current value before the button text. Custom buttons
    // never display as selected.
    private fun buildContentCustom(root: CustomPanelAPI, contentBindings: LinkedHashMap<String, UiExternalContent>, targetCards: MutableList<SelectionOutline.Binding>, plugin: CustomUIPanelPlugin, parameter: TargetTestCustomParameter, id: String) {
        val wave = parameter == TargetTestCustomParameter.WAVES
        buildContentButton(
            root,
            contentBindings,
            targetCards,
            plugin,
            id,
            if (wave) "${currentValueText(parameter)} · ${I18n.text("targetTest.custom.button")}" else I18n.text("targetTest.custom.button"),
            parameter,
            selected = { false },
        )
    }

    private fun buildContentSection(contentBindings: LinkedHashMap<String, UiExternalContent>, targetCards: MutableList<SelectionOutline.Binding>, plugin: CustomUIPanelPlugin, id: String, text: String, major: Boolean = true, pad: Int = 3) {
        buildContentComponent(contentBindings, this, targetCards, plugin, id, sectionComponent(major, text, pad))
    }

    // The moving-ship slot uses one fixed id, while target slots use one id per catalog kind, such
    // as browse-target- followed by the kind name.
    private fun buildContentTargetSlot(root: CustomPanelAPI, targetCards: MutableList<SelectionOutline.Binding>, contentBindings: LinkedHashMap<String, UiExternalContent>, plugin: CustomUIPanelPlugin, kind: TargetTestCatalogKind, moving: Boolean = false) {
        buildContentComponent(contentBindings, this, targetCards, plugin, if (moving) "browse-moving-ship" else "browse-target-${kind.name}", targetSlotComponent(moving, kind, root, targetCards))
    }

    // checked is the only mutable field; the other fields are fixed when the binding is created.
    internal data class Binding(val button: ButtonAPI, val command: Any, val selected: () -> Boolean, val available: () -> Boolean, var checked: Boolean)

    companion object {
        // Commands are only queued while this panel is the live setup root and no selector or number input is open.
        internal fun buildContentSubmit(dialog: TargetTestRefitDialog, root: CustomPanelAPI?, command: Any) {
            // `panel === root` is a reference check, so a rebuilt panel with equal contents still does
            // not match an older root.
            if (!dialog.closed && dialog.panel === root && dialog.setupTree?.state() == UiTreeState.ACTIVE && !dialog.selectors.isOpen && !dialog.nativeNumberOpen) dialog.enqueue(command)
        }

        // Adding the binding lets the outline follow this button, with the selected lambda
        // evaluated each time it is read.
        internal fun buildContentCardOutline(targetCards: MutableList<SelectionOutline.Binding>, button: ButtonAPI, selected: () -> Boolean) {
            targetCards += SelectionOutline.Binding(button, selected)
        }

        /**
         * A null id gives the unset text. If the settings lookup throws, for example for an
         * unknown id, the id itself is returned instead of a weapon name.
         */
        fun weaponName(id: String?): String = id?.let { runCatching { Global.getSettings().getWeaponSpec(it).weaponName }.getOrDefault(it) } ?: I18n.text("targetTest.refit.unset")
    }
}
