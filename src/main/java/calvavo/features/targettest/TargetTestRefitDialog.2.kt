/*
 * Runs the refit-screen target test dialog as a per-frame state machine: UI clicks, browser picks
 * and number entries all become commands in one queue, and advance drains that queue into the
 * shared draft comparison. Whenever a command changes what is shown, the dirty flag makes the
 * panel rebuild at the current window size. Pick dialogs, the native number dialog or the in-panel
 * number editor each pause command handling until they close. Only advance returns an Action for
 * the caller to act on, and at most one per frame.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.LabelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import java.util.ArrayDeque
import calvavo.api.ui.UiTreeHandle
import calvavo.api.ui.UiTreeState
import calvavo.game.ui.NativeDialogShell
import calvavo.game.ui.NativeNumberDialog
import calvavo.localization.I18n
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.controls.TextInputControl
import calvavo.ui.dialogs.SelectionDialogs
import calvavo.ui.dialogs.SelectionResult
import calvavo.ui.input.InputSubmission
import calvavo.ui.layout.GameWindowLayout
import calvavo.ui.style.Typography

/**
 * Holds the draft being edited and, when present, a finished result; the result's presence
 * switches report commands between toggling setup help and paging the report. modalGuard returns a
 * callback when the input surface can be reserved, or null when it cannot, and observe receives
 * named diagnostic events with their values.
 */
class TargetTestRefitDialog(
    private val draft: TargetTestComparison,
    private val result: TargetTestComparisonResult?,
    private val inputSurface: UIComponentAPI?,
    private val modalGuard: (UIComponentAPI?) -> (() -> Unit)?,
    private val observe: (String, Map<String, Any?>) -> Unit
) {
    /**
     * Outcomes handed back to the caller by advance; queued like any other command and only
     * returned if the compatibility step lets them through.
     */
    enum class Action {
        START,
        CLOSE,
        REPEAT,
        SETUP
    }

    /**
     * Queued marker that opens the ship browser for the moving-ship pick.
     */
    private object BrowseMovingShip

    /**
     * Confirm and cancel commands for the in-panel number editor used when the native dialog does
     * not open.
     */
    private enum class CustomAction {
        APPLY,
        CANCEL
    }

    enum class ReportCommand {
        OVERVIEW,
        ANALYSIS,
        DETAILS
    }

    /**
     * Page shown once a result exists; changed only by ReportCommand.
     */
    private var reportPage = ReportCommand.OVERVIEW
    private var setupHelp = false
    private var setupTree: UiTreeHandle? = null
    /**
     * Commands waiting for the drain loop; entries whose take yields null are skipped.
     */
    private val pending = ArrayDeque<InputSubmission<Any>>()
    /**
     * Pairs each setup button with the command it queues, used to turn check-state changes into
     * commands and to detect selection drift.
     */
    private val bindings = mutableListOf<Binding>()
    private lateinit var selectionVisuals: SelectionVisualGroup<Pair<Boolean, Boolean>>
    /**
     * Each entry holds a label, the parameter it shows and the width its text must fit into,
     * refreshed at the end of every live frame.
     */
    private val currentValues = mutableListOf<Triple<LabelAPI, TargetTestCustomParameter, Float>>()
    private val selectors = SelectionDialogs()
    private var nativeNumberDialog: NativeDialogShell.Handle? = null
    /**
     * Tree to reactivate once the native number dialog is gone; cleared on the first frame after
     * it closes.
     */
    private var nativeNumberParent: UiTreeHandle? = null
    private var customParameter: TargetTestCustomParameter? = null
    private var customInput: TextInputControl? = null
    private var customError = false
    private var customText = ""
    private var panel: CustomPanelAPI? = null
    /**
     * Window size of the last build, compared each frame so a resize triggers a rebuild.
     */
    private var viewport: Pair<Float, Float>? = null
    private var dirty = false
    /**
     * Locale used for the current content; a mismatch with I18n.locale forces a rebuild so text
     * follows a language switch.
     */
    private var contentLocale = I18n.locale
    private var closed = false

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
                                enqueue(TargetTestComparison.Command.FlybyHull(result.value))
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
                            panel = panel,
                            title = I18n.text(command.key),
                            initial = command.value(draft).toString(),
                            help = help,
                            message = I18n.text(
                                "targetTest.custom.invalid",
                                "name" to I18n.text(command.key),
                                "min" to command.lower(draft),
                                "max" to command.maximum,
                                "integer" to I18n.text(
                                    if (command.integer) "targetTest.custom.integer"
                                    else "targetTest.custom.number"
                                )
                            ),
                            parse = { text ->
                                command.parse(text, draft)?.also { enqueue(it) } != null
                            },
                            onClosed = onClosed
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
                                enqueue(TargetTestComparison.Command.Profile(result.value))
                            }
                        }
                    )
                    if (!opened) notice = I18n.text("targetTest.compatibility.busy")
                }
                is TargetTestSelection.Side -> {
                    val opened = selectors.open(
                        "weapon-${command.name}",
                        { TargetTestWeaponBrowser(command, draft, observe, inputSurface) },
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
            val value = Typography.fitMeasured(currentValueText(parameter), available, "...") { label }
            if (label.text != value) label.text = value
        }
        return action
    }

}
