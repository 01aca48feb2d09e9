/*
 * Builds a strip of toggle and action buttons on a custom game panel that uses this object as its
 * plugin, and runs their actions a frame later instead of during input. Clicks, native button
 * callbacks and close keys each queue at most one PendingAction. advance runs it only if its
 * generation, its button's enabled state and its command key still match what was current when it
 * was queued. Per-button NativeButtonState objects, selection groups and presentation callbacks
 * keep the visible checked, enabled, text and arrow state in step with the owner's lambdas, and
 * render draws overlays, dividers and arrows with raw GL. deactivate, reactivate, setInputEnabled
 * and cancelInput settle or drop pending input and forward the same lifecycle to owned content
 * leases.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.Alignment
import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.CutStyle
import com.fs.starfarer.api.ui.TooltipMakerAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import com.fs.starfarer.api.util.Misc
import java.awt.Color
import java.util.ArrayDeque
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicInteger
import lunalib.lunaUI.elements.LunaElement
import org.lwjgl.opengl.GL11.*
import calvavo.api.ui.ItemTextHighlight
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiInputAdmission
import calvavo.api.ui.UiNode
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.diagnostics.ui.PickerDiagnostics
import calvavo.game.ui.NativeControls
import calvavo.game.ui.NativeTooltip
import calvavo.game.ui.bottom
import calvavo.game.ui.contains
import calvavo.game.ui.height
import calvavo.game.ui.left
import calvavo.game.ui.parent
import calvavo.game.ui.right
import calvavo.game.ui.top
import calvavo.game.ui.width
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.ui.input.ActionInvocation
import calvavo.ui.input.ActionKeyHints
import calvavo.ui.input.ActionOrigin
import calvavo.ui.input.InputActionId
import calvavo.ui.input.InputBinding
import calvavo.ui.input.InputScope
import calvavo.ui.input.InputSession
import calvavo.ui.input.InputSubmission
import calvavo.ui.input.KeyInput
import calvavo.ui.input.UiSurfacePart
import calvavo.ui.layout.ControlArrowLayout
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.style.ControlVisualStyle
import calvavo.ui.style.LunaTreeStyle
import calvavo.ui.style.Typography
import calvavo.ui.style.UiColorStyle
import calvavo.ui.style.UiPalette

/**
 * A row created with refreshPickerOnAction (the default) must be given requestRefresh, or init
 * throws. canInteract gates input, contentActive defaults to the same lambda, and inputAdmission
 * is consulted only while advance finds the row unqualified.
 */
class FilterRow(
	parent: UIPanelAPI,
	width: Float,
	height: Float,
	private val picker: UIPanelAPI,
	private val refreshPickerOnAction: Boolean = true,
	private val requestRefresh: (() -> Unit)? = null,
	private val canInteract: () -> Boolean = { true },
	attachToParent: Boolean = true,
	private val contentActive: () -> Boolean = canInteract,
	private val inputAdmission: (() -> UiInputAdmission)? = null) : BaseCustomUIPanelPlugin(), UiSurfacePart, UiContentLease
{
	// Id 0 is reserved for close requests and carries the InputSubmission to take. generation and
	// commandKey are snapshots from queue time that advance compares against current values before
	// running anything.
	private data class PendingAction(val id: Int, val generation: Long, val close: InputSubmission<Unit>? = null, val commandKey: Any? = null)
	enum class Arrow { UP, DOWN }

	// Static fields set the initial presentation. The optional lambdas are polled on every sync
	// pass, and buttons sharing a selectionGroup name share one SelectionVisualGroup. iconOnly
	// defaults to true exactly when iconPath is given.
	data class ButtonSpec(
		val text: String,
		val selected: Boolean = false,
		val enabled: Boolean = true,
		val tooltip: String = "",
		val color: Color = UiPalette.accent(),
		val nativeFilterStyle: Boolean = false,
		val iconPath: String? = null,
		val iconSize: Float = 20f,
		val iconOnly: Boolean = iconPath != null,
		val selectedState: (() -> Boolean)? = null,
		val selectionGroup: String = "default",
		val fontPath: String? = null,
		val iconFallbackText: String? = null,
		val arrow: Arrow? = null,
		val enabledState: (() -> Boolean)? = null,
		val retainDisabledSelection: Boolean = false,
		val borderless: Boolean = false,
		val tooltipState: (() -> String)? = null,
		val textState: (() -> String)? = null,
		val commandKey: (() -> Any?)? = null,
		val arrowState: (() -> Arrow)? = null,
		val updateKey: (() -> Any?)? = null)

	// button is null for Luna tree buttons, which are not ButtonAPI, so their availability comes
	// only from enabled.
	class ActionBinding(
		val button: ButtonAPI?,
		val enabled: () -> Boolean,
		val action: () -> Unit)
	{
		/**
		 * presentedKey holds the command key value last shown to the user. updateKey is read
		 * before and after the action to decide whether the owner needs a refresh.
		 */
		var commandKey: (() -> Any?)? = null
		var presentedKey: Any? = null
		var updateKey: (() -> Any?)? = null
	}

	override var layerPriority = 0
	// The panel is created with this plugin, so the game drives render, advance, processInput and
	// buttonPressed on this object.
	val panel: CustomPanelAPI = Global.getSettings().createCustom(width, height, this)
	// Toggle buttons that processInput flips directly and that renderContent decorates with
	// overlays.
	private val buttons = mutableListOf<Pair<ButtonAPI, () -> Unit>>()
	// Plain action buttons, which are checked first on a click and only queue their action without
	// being toggled.
	private val actionButtons = mutableListOf<Pair<ButtonAPI, () -> Unit>>()
	// Keyed by the id stored in each button's customData. The linked map keeps insertion order for
	// syncCommandKeys.
	private val nativeActions = linkedMapOf<Int, ActionBinding>()
	// Identity maps and sets are used for buttons throughout, so lookups depend only on object
	// identity.
	private val actionIds = IdentityHashMap<ButtonAPI, Int>()
	// Holds at most one button action, because actionQueued blocks further queueing until advance
	// polls it; a close wake clears the queue before adding its own entry.
	private val pendingActions = ArrayDeque<PendingAction>()
	// Queued actions from an older generation are dropped when they come up.
	private var generation = 0L
	// Set only by cancelInput and never reset; almost every entry point returns early once it is
	// set.
	private var disposed = false
	internal var inputEnabled = true
		private set
	private var lifecycleActive = true
	// Run only when input enablement actually changes, so Luna titles can recolour for the new
	// enabled state.
	private val availabilityUpdates = mutableListOf<() -> Unit>()
	private var actionQueued = false
	internal val buttonStates = IdentityHashMap<ButtonAPI, NativeButtonState>()
	// Last logged signature per phase, so a diagnostic line is written only when a phase's
	// observation changes.
	private val diagnosticSignatures = linkedMapOf<String, Map<String, Any?>>()
	private val buttonPresentationUpdates = mutableListOf<() -> Unit>()
	private val selectionGroups = mutableListOf<SelectionVisualGroup<Pair<Boolean, Boolean>>>()
	private val buttonGroups = IdentityHashMap<ButtonAPI, SelectionVisualGroup<Pair<Boolean, Boolean>>>()
	private val namedSelectionGroups = linkedMapOf<String, SelectionVisualGroup<Pair<Boolean, Boolean>>>()
	private val buttonColors = IdentityHashMap<ButtonAPI, Color>()
	// Buttons whose opacity is 0 and whose selection is shown only by this row's own overlay, even
	// in the vanilla colour style.
	private val borderlessButtons = Collections.newSetFromMap(IdentityHashMap<ButtonAPI, Boolean>())
	private val tooltipTargets = mutableListOf<UIComponentAPI>()
	private val actionBindings = Collections.newSetFromMap(IdentityHashMap<ButtonAPI, Boolean>())
	private val dividers = mutableListOf<Pair<LayoutRect, Boolean>>()
	internal val arrows = IdentityHashMap<ButtonAPI, Arrow>()
	private var tooltipTreeDumped = false
	private var backdropDumped = false
	// Everything registered here is released when cancelInput runs.
	private val retainedResources = UiResourceScope()
	private val contentLeases = mutableListOf<UiContentLease>()

	/** Close requests are queued as pending action 0 and applied on the next advance. */
	private val closeSession = InputSession<Unit>(
		enqueue = { pendingActions.clear(); pendingActions.addLast(PendingAction(0, generation, it)); actionQueued = true },
		observe = {})

	// The close scope is offered only while a dismiss callback is set.
	private val closeScope = closeSession.scope(InputScope.MODAL, active = { dismiss != null })

	// The effect is empty because the actual dismissal happens in advance, after the queued
	// submission has been taken.
	private val closeAction = closeSession.register(InputActionId.CLOSE, closeScope, command = {})

	var afterAdvance: (Float) -> Unit = {}
	var onCancel: (() -> Unit)? = null
	var opaque = false
	var dismiss: (() -> Unit)? = null
	// The refresh check runs before the panel is added, so a misconfigured row is never attached
	// to its parent.
	init
	{
		closeSession.foreground(closeScope)
		if (refreshPickerOnAction && requestRefresh == null) throw IllegalArgumentException("A refreshing filter row needs its owner's refresh command")
		if (attachToParent) parent.addComponent(panel)
	}

	override val contentHeight: Float get() = panel.position.height
	override fun setEnabled(value: Boolean) = setInputEnabled(value)

	// Clearing the pointer stops a stale hover overlay from showing while the row is inactive;
	// pauseInput then drops queued input and deactivates owned content.
	override fun deactivate()
	{
		if (disposed || !lifecycleActive) return
		lifecycleActive = false
		pointerX = Float.NaN; pointerY = Float.NaN
		pauseInput()
	}

	// Pending input is settled before the row is marked active again, so nothing queued before the
	// pause can run afterward.
	override fun reactivate()
	{
		if (disposed || lifecycleActive) return
		settlePendingInput()
		lifecycleActive = true
		resumeInput()
	}

	// Closing the lease is the same teardown as cancelling input.
	override fun close() = cancelInput()

	override fun published()
	{
		syncSelection()
		UiContentLease.group(contentHeight, contentLeases).published()
	}

	// Returns true when there is no update key or the key changed across the action. For example,
	// a key of "A" before and "A" after returns false, so no refresh is requested.
	private fun executeAction(binding: ActionBinding): Boolean
	{
		val key = binding.updateKey
		val before = key?.invoke()
		binding.action()
		return key == null || before != key.invoke()
	}

	// Button entries are sorted by identity hash so the order is stable between calls, and at most
	// 24 are included. mismatchCount counts buttons whose expected and native enabled states
	// differ.
	internal fun availabilityObservation(): Map<String, Any?>
	{
		val states = buttonStates.map { (button, state) ->
			mapOf("identity" to System.identityHashCode(button)) + state.availabilityObservation() + NativeControls.buttonObservation(button)
		}.sortedBy { it["identity"] as Int }
		return mapOf(
			"inputEnabled" to inputEnabled,
			"active" to lifecycleActive,
			"retired" to disposed,
			"panelIdentity" to System.identityHashCode(panel),
			"pickerIdentity" to System.identityHashCode(picker),
			"parentIdentity" to runCatching { panel.parent?.let { System.identityHashCode(it) } }.getOrNull(),
			"buttonCount" to states.size,
			"nativeEnabledCount" to states.count { it["nativeEnabled"] == true },
			"mismatchCount" to states.count { it["expectedEnabled"] != it["nativeEnabled"] },
			"panelOpacity" to panel.opacity,
			"buttons" to states.take(24),
			"detailLimit" to 24)
	}

	// Does nothing except forget old signatures while diagnostics are off, so turning diagnostics
	// on logs each phase afresh. Fader brightness and incoming alpha are reduced to bands, so 0.5
	// and 0.6 both read as "attenuated" and small fades do not produce new log lines. Any failure
	// while building or logging is swallowed by runCatching.
	private fun observeAvailability(phase: String, alpha: Float? = null)
	{
		if (!RefitSettings.dumpUiDiagnostics)
		{
			diagnosticSignatures.clear()
			return
		}
		val fields = runCatching {
			availabilityObservation() + mapOf("incomingAlpha" to alpha)
		}.getOrElse { mapOf("observationError" to it::class.java.name, "incomingAlpha" to alpha) }
		runCatching {
			val rows = (fields["buttons"] as? List<*>)?.map { entry ->
				(entry as? Map<*, *>)?.mapValues { (key, value) ->
					if (key is String && key.endsWith("FaderBrightness"))
					{
						val number = value as? Float
						when
						{
							number == null -> "unknown"
							!number.isFinite() -> "invalid"
							number <= 0f -> "zero"
							number < .999f -> "attenuated"
							else -> "full"
						}
					}
					else value
				}
			}
			val stable = fields.filterKeys { it != "incomingAlpha" && it != "buttons" }
			val alphaBand = when
			{
				alpha == null -> "not_rendering"
				!alpha.isFinite() -> "invalid"
				alpha <= 0f -> "zero"
				alpha < .999f -> "attenuated"
				else -> "full"
			}
			val signature = stable + mapOf("buttons" to rows, "alphaBand" to alphaBand)
			if (diagnosticSignatures[phase] != signature)
			{
				diagnosticSignatures[phase] = signature
				RFDebugLog.diagnostic("ui_control", panel = null, lifecycle = RFDebugLog.lifecycle(panel, "filter-row"), target = "native-buttons", phase = phase, status = "success", reason = "availability_snapshot", fields = fields + ("alphaBand" to signature["alphaBand"]))
			}
		}
	}

	// The lease's close is registered under "content-N", using the count before adding. A new
	// lease also inherits the row's current disabled or inactive state.
	internal fun ownContent(value: UiContentLease)
	{
		check(!disposed)
		retainedResources.own("content-${contentLeases.size}") { value.close() }
		contentLeases += value
		if (!inputEnabled) value.setEnabled(false)
		if (!lifecycleActive) value.deactivate()
	}

	internal fun retainResource(key: String, release: () -> Unit)
	{
		check(!disposed)
		retainedResources.own(key, release = release)
	}
	// Requests an owner refresh at the end of the next advance that reaches the action stage.
	fun changed() { refresh = true }
	private var refresh = false
	private var pointerX = Float.NaN
	private var pointerY = Float.NaN
	// Lets an owner feed pointer coordinates that are used for hover overlays and tooltip
	// placement.
	internal fun observePointer(x: Float, y: Float)
	{
		pointerX = x
		pointerY = y
	}

	// Bumping the generation makes any PendingAction captured earlier stale, and clearing the
	// queue frees the single queue slot.
	internal fun invalidatePendingInput()
	{
		generation++
		pendingActions.clear()
		actionQueued = false
	}

	internal fun pauseInput()
	{
		settlePendingInput()
		UiContentLease.group(contentHeight, contentLeases).deactivate()
	}

	// Drops queued input, recommits every button state, then resyncs enabled state, command keys
	// and selection groups so the visuals match the model after the pause or disable.
	private fun settlePendingInput()
	{
		if (disposed) return
		invalidatePendingInput()
		buttonStates.values.forEach { it.commit() }
		treeQualified()
		syncEnabled()
		syncCommandKeys()
		selectionGroups.forEach { it.sync() }
	}

	internal fun resumeInput()
	{
		if (disposed) return
		syncSelection()
		UiContentLease.group(contentHeight, contentLeases).reactivate()
	}

	// When the value is unchanged, it still re-forwards enablement to the leases and resyncs
	// selection if enabled. When the value changes, button states learn the new value first, then
	// enabling resyncs and disabling settles pending input.
	internal fun setInputEnabled(value: Boolean)
	{
		if (disposed) return
		observeAvailability("availability_before")
		if (inputEnabled == value)
		{
			if (value) syncSelection()
			UiContentLease.group(contentHeight, contentLeases).setEnabled(value)
			observeAvailability("availability_after")
			return
		}
		inputEnabled = value
		buttonStates.values.forEach { it.setInputEnabled(value) }
		if (value) syncSelection() else settlePendingInput()
		UiContentLease.group(contentHeight, contentLeases).setEnabled(value)
		availabilityUpdates.forEach(Function0<Unit>::invoke)
		observeAvailability("availability_after")
	}
	// Enabled state is synced first so presentation updates and selection groups see the current
	// enabled values.
	fun syncSelection()
	{
		if (disposed) return
		syncEnabled()
		buttonPresentationUpdates.forEach(Function0<Unit>::invoke)
		syncCommandKeys()
		selectionGroups.forEach { it.sync() }
	}
	private fun syncEnabled() = buttonStates.values.forEach(NativeButtonState::syncEnabled)

	// When a command key's value changes, the button state is recommitted and the new value
	// recorded. An action queued under the old value then fails the key comparison in advance and
	// is skipped.
	private fun syncCommandKeys()
	{
		nativeActions.values.forEach { binding ->
			val key = binding.commandKey ?: return@forEach
			val current = key()
			if (binding.presentedKey != current)
			{
				binding.button?.let { buttonStates[it] }?.commit()
				binding.presentedKey = current
			}
		}
	}

	// These setters commit state without queueing an action. getValue throws for a button this row
	// does not own.
	fun setCheckedSilently(button: ButtonAPI, value: Boolean) { buttonStates.getValue(button).commit(selected = value) }
	internal fun setStateSilently(button: ButtonAPI, enabled: Boolean, selected: Boolean) { buttonStates.getValue(button).commit(enabled, selected) }
	internal fun setButtonEnabled(button: ButtonAPI, enabled: Boolean) { buttonStates.getValue(button).commit(enabled) }
	// The bounds are copied so later changes to the caller's rectangle do not move the divider.
	fun divider(bounds: LayoutRect, emphasized: Boolean = false) { dividers += bounds.copy() to emphasized }
	internal fun replaceDividers(projection: List<Pair<LayoutRect, Boolean>>)
	{
		// The copy is made before clearing, so passing this row's own dividers list as the
		// projection still works.
		val retained = projection.map { it.first.copy() to it.second }
		dividers.clear()
		dividers += retained
	}

	// Child row mounted on this panel at the given offset. It shares the picker and refresh
	// settings but uses the default canInteract.
	fun section(bounds: LayoutRect): FilterRow = FilterRow(panel, bounds.width, bounds.height, picker, refreshPickerOnAction, requestRefresh).apply { panel.position.inTL(bounds.x, bounds.y) }

	// Child row that is interactive only while this row is not retired, this row's canInteract
	// holds and the child's qualified check holds. Content activity is chained the same way.
	internal fun treeSection(
		parent: UIPanelAPI,
		width: Float,
		height: Float,
		qualified: () -> Boolean,
		contentActive: () -> Boolean,
		admission: () -> UiInputAdmission = { if (qualified()) UiInputAdmission.ALLOWED else UiInputAdmission.WITHHELD }) =
		FilterRow(parent, width, height, picker, refreshPickerOnAction, requestRefresh, canInteract = { !disposed && canInteract() && qualified() }, contentActive = { !disposed && this.contentActive() && contentActive() }, inputAdmission = admission)

	// A row is qualified for input only while not retired, active, input-enabled and allowed by
	// canInteract.
	internal fun treeQualified() = !disposed && lifecycleActive && inputEnabled && canInteract()
	internal fun isRetired() = disposed
	internal fun treeContentActive() = !disposed && lifecycleActive && contentActive()

	// Builds the control in a fresh element. If an icon was requested but the image insert returns
	// null, the control is rebuilt in a new element with a text label. An icon-only request
	// without a path gets the fallback label straight away, and either fallback is logged.
	private fun <T> buttonDraft(
		width: Float,
		height: Float,
		label: String,
		iconPath: String?,
		iconOnly: Boolean,
		iconBounds: LayoutRect,
		fallbackLabel: () -> String,
		create: (TooltipMakerAPI, String) -> T): Pair<NativeControls.ElementDraft, T>
	{
		var container = NativeControls.prepareElement(panel, width, height)
		container.element.position.setSize(width, height)
		val actualLabel = if (iconOnly && iconPath != null) "" else if (iconOnly) fallbackLabel() else label
		var button = create(container.element, actualLabel)
		var fallbackReason = if (iconOnly && iconPath == null) "icon_path_unavailable" else null
		if (iconPath != null)
		{
			if (NativeControls.image(container.element, iconPath, iconBounds.width, iconBounds.height, iconBounds.x, iconBounds.y) == null)
			{
				container = NativeControls.prepareElement(panel, width, height)
				container.element.position.setSize(width, height)
				button = create(container.element, if (iconOnly || label.isBlank()) fallbackLabel() else label)
				fallbackReason = "icon_insert_failed"
			}
		}
		fallbackReason?.let { reason -> RFDebugLog.diagnostic("ui_icon", panel = null, lifecycle = RFDebugLog.lifecycle(panel, "filter-row"), target = "button", phase = "present", status = "fallback", reason = reason, fields = mapOf("fallback" to "text", "width" to width, "height" to height, "iconOnlyRequested" to iconOnly)) }
		return container to button
	}

	// Creates a toggle area checkbox. When the shown label was shortened or the button is
	// icon-only, the full text is prepended to the tooltip. For example, "Missiles" fitted to
	// "Miss…" with tooltip "x" shows "Missiles\nx".
	fun button(
		text: String, x: Float, width: Float, height: Float = panel.height,
		selected: Boolean = false, enabled: Boolean = true, tooltip: String = "", color: Color = UiPalette.accent(), y: Float = 0f,
		iconPath: String? = null, iconSize: Float = 20f, iconOnly: Boolean = iconPath != null,
		nativeFilterStyle: Boolean = false,
		fontPath: String? = null,
		iconFallbackText: String? = null,
		tooltipState: (() -> String)? = null,
		textState: (() -> String)? = null,
		action: () -> Unit): ButtonAPI
	{
		val fittedText = if (fontPath == null) fitButtonText(text, width, height) else Typography.fitFont(text, NativeControls.controlTextWidth(width), fontPath)
		// Falls back to iconFallbackText, then the button text, then the localized unavailable
		// string, fitted to the width minus the native inset and never less than 1.
		fun fallbackLabel(): String
		{
			val fallback = iconFallbackText ?: text.ifBlank { I18n.text("ui.iconUnavailable") }
			val font = fontPath ?: Typography.filterFont(fallback, height)
			return Typography.fitFont(fallback, (width - LayoutDefinitions.nativeControlHorizontalInset).coerceAtLeast(1f), font)
		}
		fun create(holder: TooltipMakerAPI, buttonText: String): ButtonAPI =
			NativeControls.areaCheckbox(holder, buttonText, text, color, width, height, !nativeFilterStyle, nativeFilterStyle = nativeFilterStyle, fontPath = fontPath)
		val (draft, button) = buttonDraft(width, height, fittedText, iconPath, iconOnly, NativeControls.areaCheckboxIconBounds(width, height, iconSize), { fallbackLabel() }) { holder, buttonText ->
			create(holder, buttonText)
		}
		val holder = draft.element
		buttonStates[button] = NativeButtonState(button).also { it.commit(enabled, selected) }
		// Ids come from a counter shared by every FilterRow, so customData values never collide
		// between rows.
		val id = actionSequence.getAndIncrement()
		button.customData = id
		nativeActions[id] = ActionBinding(button, { button.isEnabled }, action)
		actionIds[button] = id
		val prompt = if (fittedText == text && !iconOnly) tooltip else if (tooltip.isEmpty()) text else "$text\n$tooltip"
		if (prompt.isNotEmpty() || tooltipState != null)
		{
			// The tooltip text is recomputed on each show, so dynamic text and details stay
			// current.
			NativeControls.tooltip(button, holder, LayoutDefinitions.filterTooltipWidth, TooltipMakerAPI.TooltipLocation.ABOVE, ButtonTooltip(tooltipState, tooltip, textState, text, fittedText, width, fontPath, height, iconOnly))
			tooltipTargets += button
		}
		holder.setHeightSoFar(height)
		holder.position.setSize(width, height)
		val position = NativeControls.areaCheckboxBounds(LayoutRect(x, y, width, height))
		draft.mount(panel, position.x, position.y)
		buttonColors[button] = color
		buttons += button to action
		return button
	}

	// Creates a plain button whose id is passed to addButton, so the game's buttonPressed callback
	// reports that id. A tab uses a top cut unless cutStyle overrides it.
	fun actionButton(text: String, x: Float, width: Float, height: Float = panel.height, enabled: Boolean = true, tooltip: String = "", y: Float = 0f, tab: Boolean = false, labelMeasured: Boolean = false, iconPath: String? = null, iconSize: Float = 20f, cutStyle: CutStyle? = null, action: () -> Unit): ButtonAPI =
		let {
			val fittedText = if (labelMeasured) text else Typography.fitNativeButton(text, NativeControls.controlTextWidth(width), height)
			val id = actionSequence.getAndIncrement()
			val (draft, button) = buttonDraft(width, height, fittedText, iconPath, iconPath != null, NativeControls.buttonIconBounds(width, height, iconSize), { Typography.fitNativeButton(text.ifBlank { I18n.text("ui.iconUnavailable") }, NativeControls.controlTextWidth(width), height) }) { holder, buttonText ->
				holder.addButton(buttonText, id, Misc.getBasePlayerColor(), Misc.getDarkPlayerColor(), Alignment.MID, cutStyle ?: if (tab) CutStyle.TOP else CutStyle.ALL, width, height, 0f)
			}
			val holder = draft.element
			button.customData = id
			// Native enablement is set before the state object first commits.
			button.isEnabled = enabled
			buttonStates[button] = NativeButtonState(button).also { it.commit(enabled) }
			nativeActions[id] = ActionBinding(button, { button.isEnabled }, action)
			actionIds[button] = id
			val prompt = if (fittedText == text && iconPath == null) tooltip else if (tooltip.isEmpty()) text else "$text\n$tooltip"
			if (prompt.isNotEmpty())
			{
				NativeControls.tooltip(button, holder, prompt, LayoutDefinitions.filterTooltipWidth, TooltipMakerAPI.TooltipLocation.ABOVE)
				tooltipTargets += button
			}
			holder.setHeightSoFar(height)
			holder.position.setSize(width, height)
			val position = NativeControls.actionButtonBounds(LayoutRect(x, y, width, height))
			draft.mount(panel, position.x, position.y)
			if (RefitSettings.dumpUiDiagnostics) runCatching { RFDebugLog.event("button_presentation", "prepared", mapOf("lifecycle" to RFDebugLog.lifecycle(button, "action-button"), "appearance" to if (tab) "TAB" else "ACTION", "cutStyle" to (cutStyle ?: if (tab) CutStyle.TOP else CutStyle.ALL).name, "width" to width, "height" to height)) }
			actionButtons += button to action
			button
		}

	// Builds a Luna element button and returns an updater that swaps in the next node's label,
	// enabled and selected values. Its binding has no ButtonAPI, so advance relies on the captured
	// active flag alone.
	internal fun lunaTreeButton(node: UiNode.Button, width: Float, height: Float, action: () -> Unit): (UiNode.Button) -> Unit
	{
		var current = node
		var active = node.enabled
		var checked = node.selected
		val label = node.label
		val iconPath = node.icon?.path
		val id = actionSequence.getAndIncrement()
		val (draft, button) = buttonDraft(width, height, label, iconPath, iconPath != null, NativeControls.buttonIconBounds(width, height, node.icon?.size ?: 20f), { Typography.fitNativeButton(label.ifBlank { I18n.text("ui.iconUnavailable") }, NativeControls.controlTextWidth(width), height) }) { holder, buttonText ->
			LunaElement(holder, width, height).apply { if (iconPath == null) addText(buttonText.ifEmpty { node.label }) }
		}
		// Icon buttons are skipped. Highlight colours depend on checked, hover and
		// enabled-with-input state, so the title is re-presented whenever any of these change.
		fun presentTitle()
		{
			if (iconPath != null) return
			val paragraph = button.paragraph ?: return
			val highlights = current.textStyle.highlights.map {
				ItemTextHighlight(it.text, ControlVisualStyle.text(it.color, ControlVisualStyle.state(checked, button.isHovering, active && inputEnabled)))
			}
			NativeControls.presentButtonTitle(paragraph, current.label, NativeControls.controlTextWidth(width), highlights, current.textStyle.highlightMatch)
			button.centerText()
		}
		LunaTreeStyle.bind(button, { active && inputEnabled }) { LunaTreeStyle.highlight(checked) }
		availabilityUpdates += { presentTitle() }
		nativeActions[id] = ActionBinding(null, { active }, action)
		// A left click queues the action only when the row is qualified and the node enabled, and
		// consumes the event so nothing else handles it.
		button.onClick { if (!it.isConsumed && it.isLMBDownEvent && treeQualified() && active) { queueAction(id); it.consume() } }
		NativeControls.tooltip(button, if (node.tooltip.isEmpty()) label else "$label\n${node.tooltip}", LayoutDefinitions.filterTooltipWidth, TooltipMakerAPI.TooltipLocation.ABOVE)
		draft.element.setHeightSoFar(height)
		draft.element.position.setSize(width, height)
		draft.mount(panel, 0f, 0f)
		presentTitle()
		return { next ->
			current = next
			active = next.enabled
			checked = next.selected
			presentTitle()
		}
	}

	// Wraps a native-filter-style toggle for a tree node. It throws if the title cannot be found,
	// and each update rewrites the title and state without running the action.
	internal fun treeFilterButton(node: UiNode.Button, width: Float, height: Float, action: () -> Unit): (UiNode.Button) -> Unit
	{
		var current = node
		val button = button(node.label, 0f, width, height, node.selected, node.enabled, node.tooltip, nativeFilterStyle = true, fontPath = Typography.buttonTitleFont(node, height), tooltipState = { current.tooltip }, textState = { current.label }, action = action)
		val title = NativeControls.buttonTitle(button) ?: error("native_filter_title_missing")
		val writer = NativeControls.areaCheckboxTextWriter(button)
		fun present(next: UiNode.Button)
		{
			current = next
			NativeControls.presentButtonTitle(title, next.label, NativeControls.controlTextWidth(width), next.textStyle.highlights, next.textStyle.highlightMatch, writer)
			setStateSilently(button, next.enabled, next.selected)
		}
		present(node)
		return { next -> present(next) }
	}

	// Adopts a button created elsewhere. With selectedState, it gets its own selection group that
	// drives its checked state from the lambda.
	fun nativeButton(button: ButtonAPI, cell: LayoutRect, selectedState: (() -> Boolean)? = null, action: () -> Unit)
	{
		val id = actionSequence.getAndIncrement()
		button.customData = id
		nativeActions[id] = ActionBinding(button, { button.isEnabled }, action)
		actionIds[button] = id
		buttonStates[button] = NativeButtonState(button).also { it.commit() }
		buttons += button to action
		tooltipTargets += button
		panel.addComponent(button).inTL(cell.x, cell.y)
		if (selectedState != null)
		{
			val group = SelectionVisualGroup<Pair<Boolean, Boolean>>()
			selectionGroups += group
			group.add({ buttonStates.getValue(button).selectionEnabled to selectedState() }) { (enabled, value) -> setStateSilently(button, enabled, value) }
			buttonGroups[button] = group
			group.sync()
		}
	}
	// The click is wrapped so a false enabledState skips onClick. presentedKey starts with the
	// current command key, and enabledState is combined with spec.enabled, so a spec built
	// disabled stays disabled.
	fun renderButton(cell: LayoutRect, spec: ButtonSpec, onClick: () -> Unit): ButtonAPI
	{
		val button = button(spec.text, cell.x, cell.width, cell.height, spec.selected, spec.enabled, spec.tooltip, spec.color, cell.y, spec.iconPath, spec.iconSize, spec.iconOnly, spec.nativeFilterStyle, spec.fontPath, spec.iconFallbackText, spec.tooltipState, spec.textState) { if (spec.enabledState?.invoke() != false) onClick() }
		val binding = nativeActions.getValue(actionIds.getValue(button))
		binding.commandKey = spec.commandKey
		binding.presentedKey = spec.commandKey?.invoke()
		binding.updateKey = spec.updateKey
		if (spec.borderless)
		{
			button.opacity = 0f
			borderlessButtons += button
		}
		buttonStates.getValue(button).retainDisabledSelection = spec.retainDisabledSelection
		buttonStates.getValue(button).enabledState = spec.enabledState?.let { enabled ->
			{ spec.enabled && enabled() }
		}
		buttonStates.getValue(button).commit()
		buttonStates.getValue(button).syncEnabled()
		spec.arrow?.let { arrows[button] = it }
		spec.arrowState?.let { state ->
			val update = { arrows[button] = state() }
			update()
			buttonPresentationUpdates += update
		}
		// Rewrites the label only when the text changes. After one failed write, no further
		// updates are attempted and the last committed text remains.
		spec.textState?.let { state ->
			check(spec.iconPath == null) { "Dynamic area text requires a text control" }
			val write = NativeControls.areaCheckboxTextWriter(button)
			val font = spec.fontPath ?: Typography.filterFont(spec.text, cell.height)
			var committed = spec.text
			var failed = false
			buttonPresentationUpdates += {
				if (!failed)
				{
					val shown = state()
					if (shown != committed)
					{
						runCatching { write(Typography.fitFont(shown, NativeControls.controlTextWidth(cell.width), font)) }
							.onSuccess { committed = shown }
							.onFailure { failed = true }
					}
				}
			}
		}
		spec.selectedState?.let {
			// Buttons with the same selectionGroup name join one shared group, which is created on
			// first use.
			val group = namedSelectionGroups.getOrPut(spec.selectionGroup) { SelectionVisualGroup<Pair<Boolean, Boolean>>().also(selectionGroups::add) }
			group.add({ buttonStates.getValue(button).selectionEnabled to it() }) { (enabled, value) -> setStateSilently(button, enabled, value) }
			buttonGroups[button] = group
			group.sync()
		}
		return button
	}

	// Enablement comes from the input binding, and the tooltip gets the binding's key hint.
	// Membership in actionBindings means these actions never set the refresh flag.
	internal fun renderActionButton(cell: LayoutRect, spec: ButtonSpec, binding: InputBinding<*>, invocation: ActionInvocation = ActionInvocation(ActionOrigin.ELEMENT)): ButtonAPI
	{
		val button = renderButton(cell, spec.copy(
			enabled = spec.enabled && binding.enabled(invocation),
			tooltip = ActionKeyHints.tooltip(spec.tooltip, binding.id),
			tooltipState = spec.tooltipState?.let { state -> { ActionKeyHints.tooltip(state(), binding.id) } }),
			{ binding.trigger(invocation) }
		)
		actionBindings += button
		buttonStates.getValue(button).enabledState = ActionBindingEnabled(spec, binding, invocation)
		return button
	}

	private fun fitButtonText(text: String, width: Float, height: Float): String
	{
		// Widths of 1 or less return the text unfitted.
		if (width <= 1f) return text
		return Typography.fitCheckboxButton(text, NativeControls.controlTextWidth(width), height)
	}
	// Paints an opaque surface behind the panel with blending off, so the fill is full alpha
	// whatever alphaMult is, as long as it is above 0. Pushing and popping attributes restores the
	// caller's GL state.
	override fun renderBelow(alphaMult: Float)
	{
		if (!opaque || alphaMult <= 0f || disposed) return
		if (!backdropDumped && RefitSettings.dumpUiDiagnostics)
		{
			backdropDumped = true
			RFDebugLog.event("popup_surface", "render", mapOf("layerPriority" to layerPriority, "incomingAlpha" to alphaMult, "fillAlpha" to 1f, "left" to panel.left, "bottom" to panel.bottom, "width" to panel.width, "height" to panel.height, "host" to panel.parent?.javaClass?.name, "clip" to "host_preserved"))
		}
		glPushAttrib(GL_ALL_ATTRIB_BITS)
		try
		{
			glDisable(GL_TEXTURE_2D)
			glDisable(GL_DEPTH_TEST)
			glDisable(GL_ALPHA_TEST)
			glDisable(GL_CULL_FACE)
			glDisable(GL_BLEND)

			val surface = UiPalette.surface()
			glColor4f(surface.red / 255f, surface.green / 255f, surface.blue / 255f, 1f)
			glRectf(panel.left, panel.bottom, panel.right, panel.top)
		}
		finally
		{
			glPopAttrib()
		}
	}

	// A render failure is reported to picker diagnostics and then rethrown.
	override fun render(alphaMult: Float)
	{
		if (disposed) return
		observeAvailability("render_observed", alphaMult)
		PickerDiagnostics.renderEntered(picker)
		try { renderContent(alphaMult); PickerDiagnostics.renderCompleted(picker) } catch (error: Throwable) { PickerDiagnostics.renderFailed(picker, error); throw error }
	}

	private fun renderContent(alphaMult: Float)
	{
		// Returns early when there are no toggle buttons and no dividers, which also skips the
		// arrows.
		if (buttons.isEmpty() && dividers.isEmpty()) return
		glPushAttrib(GL_ALL_ATTRIB_BITS)
		try
		{
			glDisable(GL_TEXTURE_2D)
			glEnable(GL_BLEND)
			glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA)
			dividers.forEach { (bounds, emphasized) -> NativeControls.sectionDivider(panel, bounds, emphasized, alphaMult) }
			buttons.forEach { (button, _) ->
				if (RefitSettings.colorStyle == UiColorStyle.VANILLA && button !in borderlessButtons)
					return@forEach
				val hovered = button.isEnabled && pointerX.isFinite() && pointerY.isFinite() && button.contains(pointerX, pointerY)
				val controlState = ControlVisualStyle.state(button.isChecked, hovered, button.isEnabled)
				val color = buttonColors[button] ?: UiPalette.accent()
				// Borderless buttons show the overlay while checked and enabled even without
				// hover, since they have no native border.
				if (hovered || button in borderlessButtons && button.isChecked && button.isEnabled)
				{
					val hover = ControlVisualStyle.background(color, controlState)
					val alpha = if (button.isChecked) LayoutDefinitions.selectedHoverOverlayAlpha else LayoutDefinitions.hoverOverlayAlpha
					glColor4f(hover.red / 255f, hover.green / 255f, hover.blue / 255f, alphaMult * alpha)
					glRectf(button.left, button.bottom, button.right, button.top)
				}
				if (button.isChecked && button.isEnabled)
				{
					val border = ControlVisualStyle.border(color, controlState)
					glColor4f(border.red / 255f, border.green / 255f, border.blue / 255f, alphaMult * LayoutDefinitions.selectedAccentAlpha)
					// The selection accent is a bar on the left edge, narrowed to the button width
					// when the button is narrower.
					val width = minOf(LayoutDefinitions.selectedAccentWidth, button.width)
					glRectf(button.left, button.bottom, button.left + width, button.top)
				}
			}
			if (arrows.isNotEmpty())
			{
				glDisable(GL_DEPTH_TEST)
				glDisable(GL_ALPHA_TEST)
				glDisable(GL_CULL_FACE)
			}
			arrows.forEach { (button, arrow) -> if (button.isEnabled)
			{
				val shape = ControlArrowLayout.measure(LayoutRect(button.left, button.bottom, button.width, button.height), arrow == Arrow.UP)
				val color = buttonColors[button] ?: UiPalette.accent()
				glColor4f(color.red / 255f, color.green / 255f, color.blue / 255f, alphaMult)
				glRectf(shape.shaft.x, shape.shaft.y, shape.shaft.x + shape.shaft.width, shape.shaft.y + shape.shaft.height)
				glBegin(GL_TRIANGLES)
				shape.head.forEach { (x, y) -> glVertex2f(x, y) }
				glEnd()
			} }
		}
		finally
		{
			glPopAttrib()
		}
	}

	// Keys go to the close session, and a left click outside the panel triggers close while
	// dismiss is set. A click inside tries action buttons first, then flips the first enabled
	// toggle under the pointer, acknowledges that flip so advance does not treat it as a native
	// toggle, and queues it.
	override fun processInput(events: List<InputEventAPI>)
	{
		if (!treeQualified()) return
		events.forEach { event ->
			if (event.isConsumed) return@forEach
			if (event.isMouseEvent)
			{
				pointerX = event.x
				pointerY = event.y
			}
			val contained = event.isMouseEvent && panel.contains(event.x, event.y)
			if (KeyInput.read(event)?.let { closeSession.dispatch(it, ActionInvocation(ActionOrigin.KEYBOARD, key = it)) } ?: (dismiss != null && event.isLMBDownEvent && !contained && closeAction.trigger(ActionInvocation(ActionOrigin.ELEMENT)))) event.consume()
			if (!event.isConsumed && event.isLMBDownEvent && contained)
			{
				val presented = actionButtons.firstOrNull { (button, _) -> button.isEnabled && button.contains(event.x, event.y) }
				if (presented != null)
				{
					queueAction(presented.first)
					event.consume()
				}
				else buttons.firstOrNull { (button, _) -> button.isEnabled && button.contains(event.x, event.y) }?.let { (button, _) ->
					if (!actionQueued)
					{
						button.isChecked = !button.isChecked
						buttonStates.getValue(button).acknowledge()
						queueAction(button)
					}
					event.consume()
				}
			}
		}
	}

	// The game passes the customData id; the action is queued only if its binding is currently
	// enabled.
	override fun buttonPressed(data: Any?)
	{
		if (!treeQualified()) return
		val id = data as? Int ?: return
		nativeActions[id]?.takeIf { it.enabled() }?.let { queueAction(id) }
	}
	private fun queueAction(button: ButtonAPI) = actionIds[button]?.let(::queueAction) ?: Unit

	// Only one action is held until advance polls the queue, so later clicks in the same frame are
	// ignored. The current presentedKey is recorded for the comparison in advance.
	private fun queueAction(id: Int)
	{
		if (actionQueued) return
		pendingActions.addLast(PendingAction(id, generation, commandKey = nativeActions[id]?.presentedKey))
		actionQueued = true
	}

	// A repeat call only closes the retained resources again. The row is marked retired before the
	// owner's cleanup runs. A cleanup failure is kept, a later resource-close failure is
	// suppressed into it, and the result is thrown only after everything else is cleared.
	override fun cancelInput() {
		if (disposed)
			return retainedResources.close()
		val cleanup = onCancel
		onCancel = null
		closeSession.close()
		generation++
		disposed = true
		var cleanupFailure: Throwable? = null
		contentLeases.clear()
		pendingActions.clear()
		nativeActions.clear()
		actionIds.clear()
		actionBindings.clear()
		buttons.clear()
		actionButtons.clear()
		tooltipTargets.clear()
		arrows.clear()
		afterAdvance = {}
		namedSelectionGroups.clear()
		selectionGroups.clear()
		buttonGroups.clear()
		buttonStates.clear()
		buttonPresentationUpdates.clear()
		availabilityUpdates.clear()
		buttonColors.clear()
		borderlessButtons.clear()
		diagnosticSignatures.clear()
		dismiss = null
		actionQueued = false
		refresh = false
		try { cleanup?.invoke() } catch (error: Throwable) { cleanupFailure = error }
		try { retainedResources.close() } catch (error: Throwable) { cleanupFailure = cleanupFailure?.also { if (it !== error) it.addSuppressed(error) } ?: error }
		cleanupFailure?.let { throw it }
	}

	// An unqualified row handles only blocking and inactivity: it drops queued input and resyncs
	// without running anything. A qualified row syncs presentation, runs at most one queued
	// action, then at most one game-side toggle, then afterAdvance and any requested refresh.
	override fun advance(amount: Float)
	{
		if (disposed) return
		observeAvailability("advance_before")
		// If any queued action's button has become disabled, the whole queue is dropped.
		if (pendingActions.any { command -> nativeActions[command.id]?.button?.let { !it.isEnabled } == true })
			invalidatePendingInput()
		if (!treeQualified())
		{
			if (inputAdmission?.invoke() == UiInputAdmission.BLOCKED)
			{
				invalidatePendingInput()
				buttonStates.values.forEach { it.commit() }
			}
			if (!treeContentActive())
			{
				syncEnabled()
				pendingActions.clear()
				actionQueued = false
			}
			return
		}
		syncEnabled()
		observeAvailability("advance_after_sync")
		buttonPresentationUpdates.forEach(Function0<Unit>::invoke)
		syncCommandKeys()
		if (!tooltipTreeDumped && RefitSettings.dumpUiDiagnostics)
		{
			tooltipTreeDumped = true
			tooltipTargets.forEach { NativeTooltip.dumpMounted("filter-button", it) }
		}
		if (pointerX.isFinite() && pointerY.isFinite()) tooltipTargets.firstOrNull { it.contains(pointerX, pointerY) }?.let { NativeTooltip.keepAbovePicker(it, picker) }
		pendingActions.pollFirst()?.let { command ->
			actionQueued = false
			// This returns from advance itself, so a stale command also skips native toggles,
			// afterAdvance and refresh for that frame.
			if (command.generation != generation) return
			if (command.id == 0)
			{
				// A null take means the close submission is already resolved, so nothing is
				// dismissed.
				if (command.close?.take() == null) return
				val close = dismiss
				dismiss = null
				pendingActions.clear()
				close?.invoke()
				if (refreshPickerOnAction) requestRefresh?.invoke()
				return
			}
			val binding = nativeActions[command.id] ?: return
			val button = binding.button
			// The action runs only if the binding is still enabled and its command key equals the
			// value recorded at queue time.
			if (binding.enabled() && (binding.commandKey == null || binding.commandKey?.invoke() == command.commandKey))
			{
				button?.let { buttonGroups[it]?.invalidate() }
				val changed = executeAction(binding)
				syncSelection()
				if (changed && button !in actionBindings)
				{
					refresh = true
				}
			}
			// Every toggle's current state is acknowledged, so changes made by this action are not
			// mistaken for native toggles below.
			buttons.forEach { (other, _) -> buttonStates.getValue(other).acknowledge() }
		}
		// A button the game toggled on its own runs its action here.
		buttons.firstOrNull { (button, _) -> buttonStates.getValue(button).hasNativeToggle() }?.let { (button, _) ->
			buttonGroups[button]?.invalidate()
			buttonStates.getValue(button).acknowledge()
			val changed = executeAction(nativeActions.getValue(actionIds.getValue(button)))
			selectionGroups.forEach { it.sync() }
			if (changed && button !in actionBindings)
			{
				refresh = true
			}
		}
		afterAdvance(amount)
		// The flag is reset before the owner's refresh runs.
		if (refresh)
		{
			refresh = false
			if (refreshPickerOnAction) requestRefresh?.invoke()
		}
	}

	// The counter starts at 1 so that id 0 stays reserved for close requests.
	private companion object
	{
		private val actionSequence = AtomicInteger(1)
	}
}
