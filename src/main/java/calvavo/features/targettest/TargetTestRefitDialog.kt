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

/**
 * Modal dialog for setting up a target test and showing its report.
 */
internal class TargetTestRefitDialog(
    private val draft: TargetTestComparison,
    val result: TargetTestComparisonResult? = null,
    private val error: String? = null,
    private val canRepeat: Boolean = true,
    private val inputSurface: UIComponentAPI? = null,
    private val modalGuard: (UIComponentAPI?) -> () -> Unit = NativeModalGuard::modalGuardFor,
    private val observe: (String, Map<String, Any?>) -> Unit
) {
    enum class Action { START, CLOSE, REPEAT, SETUP }
    private enum class CustomAction { APPLY, CANCEL }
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
    private var setupTree: UiTreeHandle? = null
    private var resultContentWidth = 0f
    private var setupOffset = 0f
    private val pending = ArrayDeque<InputSubmission<Any>>()
    /**
     * Dispatch drops a submission when one with an equal command is already queued, so two START
     * submissions before the queue is processed leave only one START.
     */
    private val inputSession = InputSession<Any>(
        dispatch = { submission ->
            if (!pendingContains(submission.command)) pending.addLast(submission)
        },
        observe = InputSessionDiagnostics.observer("target-settings"),
        acceptsInput = { !closed }
    )
    private val closeScope: InputScopeHandle =
        inputSession.scope(InputScope.MODAL)
    /**
     * A close request from any target other than "dialog", made while a custom parameter is being
     * edited, resolves to CustomAction.CANCEL and backs out of the edit. Every other close request
     * resolves to Action.CLOSE.
     */
    private val closeAction: InputBinding<Any> =
        inputSession.register<Any>(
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

    private val bindings = mutableListOf<Binding>()
    private var selectionVisuals = SelectionVisualGroup<Pair<Boolean, Boolean>>()
    /** Value labels paired with their custom parameter and value. */
    private val currentValues = mutableListOf<Triple<LabelAPI, TargetTestCustomParameter, Float>>()
    /**
     * The guard factory is passed as a lambda, so inputSurface, or else panel, is read each time a
     * selector asks for a guard rather than once here.
     */
    private val selectors = SelectionDialogs(observe, { modalGuard(inputSurface ?: panel) })
    private var nativeNumberDialog: NativeDialogShell.Handle? = null
    private var nativeNumberParent: UiTreeHandle? = null
    private var customParameter: TargetTestCustomParameter? = null
    private var customInput: TextInputControl? = null
    private var customError: Boolean = false
    private var customText: String = ""
    private var panel: CustomPanelAPI? = null
    private var viewport: Pair<Float, Float>? = null
    private val reportGeometry = mutableListOf<MutableMap<String, Any?>>()
    private var dirty = true
    private var contentLocale = I18n.locale
    private var closed = false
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

    private fun pendingContains(command: Any?): Boolean =
        pending.any { it.command == command }

    private fun enqueue(command: Any) {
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

    private val nativeNumberOpen: Boolean
        get() = nativeNumberDialog?.isOpen() ?: false

}
