/*
 * Runs a hold-to-confirm key gesture that changes the value-border tier of one picker row and
 * draws its progress sweep. A tier key pressed over a valid hovered row starts the hold in
 * keyEvent, and advance times it while keeping a modal guard. When the hold completes, advance
 * triggers the bound action, the factory registered in init turns it into an AdjustValueBorderTier
 * command, and execute commits it. tierChanged then starts a fade-out completion and defers any
 * reorder until it is safe. The fields key, direction, targetColor, completion and releaseModal
 * are shared across these calls, and interrupt, releasePress and cancel reset them.
 */
package calvavo.features.picker

import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import java.awt.Color
import org.lwjgl.opengl.GL11
import calvavo.compatibility.ValueBorderKind
import calvavo.compatibility.ValueBordersIntegration
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.game.ui.NativeModalGuard
import calvavo.game.ui.bottom
import calvavo.game.ui.contains
import calvavo.game.ui.height
import calvavo.game.ui.left
import calvavo.game.ui.width
import calvavo.geometry.LayoutRect
import calvavo.geometry.RectGeometry
import calvavo.search.PickerState
import calvavo.ui.input.ActionCategory
import calvavo.ui.input.ActionInvocation
import calvavo.ui.input.ActionOrigin
import calvavo.ui.input.CtrlState
import calvavo.ui.input.HoldKeyGesture
import calvavo.ui.input.InputActionId
import calvavo.ui.input.InputActions
import calvavo.ui.input.InputBinding
import calvavo.ui.input.InputScope
import calvavo.ui.input.InputScopeHandle
import calvavo.ui.input.KeyEdge
import calvavo.ui.input.KeyInput
import calvavo.ui.input.UiCommand
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.TierHoldLayout

/**
 * Hold-key gesture that adjusts the value-border tier of the hovered row and draws the hold/finish sweep over it.
 */
class ValueBorderTierControl(
    private val plugin: PickerOverlay,
    private val items: List<Item>,
    scope: InputScopeHandle,
    private val host: Host
) : OverlayBehavior {
    /**
     * Gives every item the given kind and builds a Host from the native frame, whose viewport is
     * the list rectangle. Edits are allowed only while no search field has focus and no dropdown
     * is open.
     */
    constructor(
        plugin: PickerOverlay,
        frame: NativePicker.Frame,
        state: PickerState,
        kind: ValueBorderKind,
        items: List<Item>,
        scope: InputScopeHandle,
        dropdownOpen: () -> Boolean = { false },
        tierSorted: () -> Boolean = { false }
    ) : this(
        plugin,
        items.map { it.copy(kind = kind) },
        scope,
        Host(
            surface = frame.dialog,
            viewport = { LayoutRect(frame.list.left, frame.list.bottom, frame.list.width, frame.list.height) },
            allowed = {
                !state.input.searchFocused
                    && !state.sourceBrowse.editor.searchFocused
                    && !dropdownOpen()
            },
            validate = { item ->
                when (kind) {
                    // A row validates only if the native list still holds the same component
                    // instance (compared with ===) carrying the same spec id, so a reused
                    // component showing another spec fails.
                    ValueBorderKind.WEAPON -> NativePicker.entries(frame.list, WeaponSpecAPI::class.java)
                        .any { it.component === item.component && it.spec?.weaponId == item.id }
                    ValueBorderKind.WING -> NativePicker.entries(frame.list, FighterWingSpecAPI::class.java)
                        .any { it.component === item.component && it.spec?.id == item.id }
                    else -> false
                }
            },
            tierSorted = tierSorted,
        )
    )

    /**
     * Supplies the surface, the viewport, the permission check and row validation, which the
     * gesture queries anew on every call.
     */
    class Host(
        val surface: UIComponentAPI,
        val viewport: () -> LayoutRect?,
        val allowed: () -> Boolean,
        val validate: (Item) -> Boolean,
        val tierSorted: () -> Boolean = { false },
    )

    /**
     * token identifies the mounted row, while id and price are passed to ValueBordersIntegration.
     */
    data class Item(val component: UIComponentAPI, val id: String, val price: Float,
        val kind: ValueBorderKind = ValueBorderKind.WEAPON, val token: String)

    override val layer = 10
    private val hold = HoldKeyGesture(LayoutDefinitions.valueBordersHoldSeconds)
    private val actions: Map<InputActionId, InputBinding<UiCommand>>
    /**
     * The sign of direction picks the tier: +1 means up and -1 means down. It stays 0 until the
     * first press.
     */
    private var direction = 0
    /**
     * A value of -1 means no tier key is held, and advance uses this to skip hold work.
     */
    private var key = -1
    private var targetColor: Color? = null
    private var completion: Completion? = null
    /**
     * permitted requires this snapshot to equal the current revision, so a lifecycle change after
     * a press blocks the gesture until the next press.
     */
    private var revision = CtrlState.lifecycleRevision
    /**
     * Holds the release callback of the modal guard acquired during a hold, or null when no guard
     * is held.
     */
    private var releaseModal: (() -> Unit)? = null
    private val deferredOrder = DeferredTierOrder()

    init {
        // Holds and completions are matched by token, so an empty or duplicate token would let
        // firstOrNull resolve the wrong row. Such input throws IllegalArgumentException.
        require(items.all { it.token.isNotEmpty() } && items.map { it.token }.toSet().size == items.size) {
            "Tier animation requires unique mounted-row tokens, not specification IDs"
        }
        // The factory uses the invocation's targetId when set, or else the row under the pointer.
        // It yields null when neither matches a row.
        actions = plugin.inputSession.registerCategory(
            ActionCategory.TIER,
            scope,
            // An invocation is taken only over a known row, so the command always has its item.
            { _, invocation -> permitted() && target(invocation) != null },
            { id, invocation ->
                checkNotNull(target(invocation)).let {
                    UiCommand.AdjustValueBorderTier(
                        it.kind,
                        it.id,
                        if (id == InputActionId.TIER_UP) 1 else -1,
                        it.token
                    )
                }
            }
        )
        // Every tier binding sends captured keys to keyEvent, and interrupt is its second
        // callback.
        actions.values.forEach { binding ->
            binding.captureKeys(
                { input, invocation -> keyEvent(input, invocation.x, invocation.y) },
                ::interrupt
            )
        }
    }

    /**
     * Returns false on every path, including after a successful adjustment.
     */
    fun execute(command: UiCommand.AdjustValueBorderTier): Boolean {
        // Commits only once the hold on this row has completed; the modal guard is held for the adjustment.
        if (!permitted()) return false
        val item = items.firstOrNull { it.token == command.targetToken && it.id == command.itemId && it.kind == command.kind }
            ?: return false
        // A command commits only when the hold has completed on this exact row. Otherwise it is
        // dropped without effect.
        if (hold.completed && hold.target == item.token) {
            // Nothing is adjusted if the guard cannot be acquired. The finally block releases it
            // even when adjust throws.
            val release = NativeModalGuard.acquire(plugin.panel) ?: return false
            try {
                if (host.validate(item)
                    && ValueBordersIntegration.adjust(item.kind, item.id, item.price, command.direction)
                ) {
                    tierChanged(item.token)
                }
            } finally {
                release()
            }
        }
        return false
    }

    fun keyEvent(input: KeyInput, x: Float, y: Float): Boolean {
        // Releasing the held key ends the press whatever the pointer position, and the event is
        // consumed.
        if (input.edge == KeyEdge.UP && input.code == key) {
            releasePress()
            return true
        }
        // Auto-repeat DOWN events for the held key are swallowed, so they do not restart the hold.
        if (input.edge == KeyEdge.DOWN && input.repeat && input.code == key && permitted()) {
            return true
        }
        // Read as (pressed and not unknown) or not permitted. After an interrupt marks the hold
        // unknown, a fresh press can start again.
        if (hold.pressed && !hold.unknown || !permitted()) return false

        val action = InputActions.resolve(input, InputScope.HOVER, ActionCategory.TIER) ?: return false
        val change = if (action.id == InputActionId.TIER_UP) 1 else -1
        val item = hovered(x, y) ?: return false
        if (!host.validate(item)) return false
        // A null color means the tier cannot move in that direction, so no hold starts and the key
        // is not consumed.
        val target = ValueBordersIntegration.targetColor(item.kind, item.id, item.price, change) ?: return false
        completion = null
        // Resets the revision snapshot, so a new press works again after a lifecycle change.
        revision = CtrlState.lifecycleRevision
        targetColor = target
        direction = change
        key = input.code
        hold.press(item.token)
        return true
    }

    /**
     * The pointer must lie inside the viewport before rows are tested, so rows clipped outside the
     * visible list never match.
     */
    // The row named by the invocation, or the row under its position.
    private fun target(invocation: ActionInvocation): Item? =
        items.firstOrNull { it.token == (invocation.targetId ?: hovered(invocation.x, invocation.y)?.token) }

    private fun hovered(x: Float, y: Float): Item? = host.viewport()
        ?.takeIf { RectGeometry.contains(it, x, y) }
        ?.let { _ -> items.firstOrNull { contains(it.component, x, y) } }

    /**
     * Ctrl or Alt held, an unmounted surface, or a changed lifecycle revision each block the
     * gesture.
     */
    private fun permitted() = ValueBordersIntegration.editAvailable && host.allowed()
        && !CtrlState.held && !CtrlState.altHeld && CtrlState.lifecycleRevision == revision
        && NativeModalGuard.isMounted(host.surface)

    fun tierChanged(id: String) {
        // When the list is sorted by tier, the reorder is deferred so the row does not move out
        // from under the pointer.
        if (host.tierSorted()) deferredOrder.changed(id)
        if (hold.target == id) {
            // A finish animation starts only for the row being held and only when a target color
            // is known.
            targetColor?.let { completion = Completion(id, it, direction > 0, LayoutDefinitions.valueBordersFinishSeconds) }
        }
        val item = items.firstOrNull { it.token == id } ?: return
        if (RefitSettings.dumpUiDiagnostics) {
            RFDebugLog.diagnostic("value_borders", item.kind.providerId,
                "value-borders", "tier", "presentation", "success",
                fields = mapOf("itemId" to item.id, "itemKind" to item.kind.providerId,
                    "rowToken" to item.token, "rowsRetained" to true,
                    "reorder" to if (host.tierSorted()) "deferred" else "none",
                    "finishSeconds" to LayoutDefinitions.valueBordersFinishSeconds))
        }
    }

    override fun observeInput(event: InputEventAPI) {
        // Any mouse event off the held row interrupts the hold, including leaving the viewport,
        // where hovered returns null.
        if (event.isMouseEvent && hold.target != null
            && hovered(event.x, event.y)?.token != hold.target) interrupt()
    }

    override fun advance(context: OverlayContext, amount: Float) {
        completion?.let {
            if (!permitted()) completion = null
            else if (amount.isFinite() && amount > 0f) {
                it.remaining = (it.remaining - amount).coerceAtLeast(0f)
                if (it.remaining == 0f) completion = null
            }
        }
        if (key < 0 && !deferredOrder.pending) return
        val item = hovered(context.mouseX, context.mouseY)
        val editingScope = host.tierSorted() && ValueBordersIntegration.editAvailable
            && host.allowed() && CtrlState.lifecycleRevision == revision
        // Flushes the deferred order using the hovered token, whether a key is held and whether
        // tier editing is live. The list refreshes only if the surface is still mounted.
        if (deferredOrder.flush(item?.token, key >= 0, editingScope) && NativeModalGuard.isMounted(host.surface)) {
            plugin.requestRefresh()
        }
        if (key < 0) return
        if (hold.completed) {
            // After completion the hold advances with zero time, so it still tracks target and
            // permission without gaining progress.
            hold.advance(item?.token, permitted(), 0f)
            return
        }
        if (hold.target != null && releaseModal == null) {
            // Acquires the guard once per hold, the first time a target exists.
            releaseModal = NativeModalGuard.acquire(plugin.panel)
        }
        // Progress accrues only while the gesture is permitted, the guard is held and the pointer
        // is over a row that still validates.
        val holdResult = hold.advance(item?.token, permitted() && releaseModal != null && item != null
            && host.validate(item), amount)
        if (hold.target == null || holdResult != null) {
            // The guard is released when the hold loses its target or finishes, before the action
            // runs execute, which acquires its own guard.
            releaseModal?.invoke()
            releaseModal = null
        }
        if (holdResult != null) {
            // Passing the finished token as targetId makes the factory act on that row and not on
            // whatever is hovered.
            actions.getValue(if (direction > 0) InputActionId.TIER_UP else InputActionId.TIER_DOWN)
                .trigger(ActionInvocation(ActionOrigin.GESTURE, targetId = holdResult))
        }
    }

    /**
     * A finishing row takes precedence over the row being held.
     */
    internal fun animationItem(): Item? = (completion?.id ?: hold.target)
        ?.let { id -> items.firstOrNull { it.token == id } }

    override fun render(context: OverlayContext, alphaMult: Float) {
        val finish = completion
        val item = animationItem() ?: return
        // Between hold completion and tierChanged, nothing is drawn.
        if (hold.completed && finish == null) return
        val color = (finish?.color ?: targetColor) ?: return
        // The finish fades the sweep's opacity, while the hold draws at full opacity with growing
        // progress.
        val finishFactor = finish?.let {
            TierHoldLayout.finishAlpha(it.remaining, LayoutDefinitions.valueBordersFinishSeconds)
        } ?: 1f
        val view = host.viewport() ?: return
        val bands = TierHoldLayout.sweep(
            LayoutRect(item.component.left, item.component.bottom, item.component.width, item.component.height),
            view,
            if (finish != null) 1f else hold.progress,
            LayoutDefinitions.valueBordersProgressHeight,
            LayoutDefinitions.valueBordersTrailFraction,
            LayoutDefinitions.valueBordersSweepOpacity * finishFactor,
            if (finish != null) finish.increase else direction > 0
        )

        // Each band becomes one quad. The color channels are scaled into the 0 to 1 range, and
        // alpha is the product of alphaMult, the band alpha and the color alpha. For example, 1 ×
        // 0.5 × 255/255 gives 0.5.
        GL11.glBegin(GL11.GL_QUADS)
        bands.forEach { band ->
            val area = band.rect
            GL11.glColor4f(
                color.red / 255f,
                color.green / 255f,
                color.blue / 255f,
                alphaMult * band.alpha * color.alpha / 255f
            )
            GL11.glVertex2f(area.x, area.y)
            GL11.glVertex2f(area.x + area.width, area.y)
            GL11.glVertex2f(area.x + area.width, area.y + area.height)
            GL11.glVertex2f(area.x, area.y + area.height)
        }
        GL11.glEnd()
    }

    fun interrupt() {
        // The key is kept, so its later UP event still reaches releasePress.
        completion = null
        val release = releaseModal
        releaseModal = null
        // The release runs inside try, so the state below is reset even if it throws.
        try {
            release?.invoke()
        } finally {
            targetColor = null
            hold.unknownInput()
        }
    }

    private fun releasePress() {
        val release = releaseModal
        releaseModal = null
        try {
            release?.invoke()
        } finally {
            // Clearing key also makes advance skip hold work until the next press.
            key = -1
            targetColor = null
            hold.release()
        }
    }

    /**
     * Unlike releasePress, also drops any finish animation and closes the hold.
     */
    override fun cancel() {
        try {
            releasePress()
        } finally {
            completion = null
            hold.close()
        }
    }

    override fun command(context: OverlayContext, event: InputEventAPI): UiCommand? = super.command(context, event)
    /**
     * remaining counts seconds down to 0, and increase chooses the sweep direction after
     * targetColor is cleared.
     */
    private data class Completion(
        val id: String,
        val color: Color,
        val increase: Boolean,
        var remaining: Float
    )
}
