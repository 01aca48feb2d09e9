/*
 * Hosts layered render and input callbacks on one panel and turns keyboard or mouse input into
 * queued commands. processInput routes key input through the InputSession and panel mouse hits
 * through behaviors from the top layer down, and qualified submissions land in pendingCommands.
 * advance then drains that queue into commandHandler and calls requestRefresh once if any command
 * asked for it. Disabling, deactivation or a paused content state clears the queue and the pointer
 * sample, while close or cancelInput retire the overlay for good.
 *
 * The file also holds the mounting helpers: attachOverlay builds an overlay whose input and content
 * gates hold only while it stays a direct child of its host; attachScrollableSidebar wraps a filter
 * rail in a scroll container and keeps its offset per dialog; mountPickerRail registers a rail
 * fragment with a layout, which then picks the plain or scrollable surface.
 */
package calvavo.features.picker

import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import java.util.ArrayDeque
import java.util.ArrayList
import org.lwjgl.opengl.GL11
import calvavo.api.ui.UiContentLease
import calvavo.diagnostics.ui.InputSessionDiagnostics
import calvavo.game.ui.contains
import calvavo.game.ui.height
import calvavo.ui.input.ActionInvocation
import calvavo.ui.input.ActionOrigin
import calvavo.ui.input.InputSession
import calvavo.ui.input.InputSubmission
import calvavo.ui.input.KeyInput
import calvavo.ui.input.UiCommand
import calvavo.ui.input.UiSurfacePart
import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.api.ui.UiContentPreparation
import calvavo.game.ui.NativeControls
import calvavo.game.ui.NativeLayerOrder
import calvavo.game.ui.NativePanelTree
import calvavo.ui.controls.FilterRow
import calvavo.ui.controls.PanelLayout
import calvavo.ui.controls.PanelLayoutMeasurement
import calvavo.ui.layout.ContentBox

/**
 * Panel-local render and input behaviors plus action intake installed into one surface lease.
 *
 * [render] and [input] are convenience methods that install a [RenderBehavior] or an
 * [InputBehavior]. Behaviors are kept ordered by layer.
 *
 * An [InputSession] qualifies submitted actions and queues them until [advance] dispatches them.
 */
class PickerOverlay(
    /** True when installed behavior and action intake may run. */
    private val canInteract: () -> Boolean = { true },
    /** False for transient states that pause actions without ending the host content lease. */
    private val contentActive: () -> Boolean = canInteract,
) : BaseCustomUIPanelPlugin(), UiSurfacePart, UiContentLease {
    /** Host-owned panel that defines the overlay's coordinates. */
    lateinit var panel: CustomPanelAPI

    /** Receives each queued action; the return value asks the owner for presentation updates. */
    var commandHandler: (UiCommand) -> Boolean = { false }

    /** Called in [advance] after the queued actions when any of them asked for an update. */
    var requestRefresh: () -> Unit = {}

    private val behaviors = ArrayList<OverlayBehavior>()
    private val pendingCommands = ArrayDeque<InputSubmission<UiCommand>>()
    // The session gets pendingCommands::addLast as its sink and qualified() as its trailing check,
    // so everything it accepts waits in the queue until advance.
    internal val inputSession = InputSession<UiCommand>(
        pendingCommands::addLast,
        InputSessionDiagnostics.observer("picker"),
    ) { qualified() }
    // One-way: set by retire and never cleared, so a closed overlay stays inert.
    private var disabled = false
    private var lifecycleActive = true
    private var enabled = true
    // NaN means no pointer sample yet or an invalidated one; keyboard invocations and contexts
    // carry NaN until a mouse event arrives.
    private var mouseX = Float.NaN
    private var mouseY = Float.NaN

    private fun retire() {
        disabled = true
        pendingCommands.clear()
        val failures = inputSession.close().toMutableList()
        // Failures from closing the session and cancelling behaviors are collected rather than
        // thrown at once, so every behavior is still cancelled and the handlers reset; only the
        // first failure is rethrown.
        behaviors.forEach { behavior -> runCatching(behavior::cancel).onFailure(failures::add) }
        behaviors.clear()
        commandHandler = { false }
        requestRefresh = {}
        failures.firstOrNull()?.let { throw it }
    }

    override fun cancelInput() = retire()

    override val contentHeight: Float get() = panel.height

    override fun setEnabled(value: Boolean) {
        enabled = value
        // Disabling drops queued commands and the pointer; enabling only sets the flag, so intake
        // resumes with the next events.
        if (!value) invalidateInput()
    }

    override fun deactivate() {
        lifecycleActive = false
        // Reversible, unlike retire: reactivate restores intake, but commands dropped here are
        // gone.
        invalidateInput()
    }

    override fun reactivate() {
        lifecycleActive = true
    }

    override fun close() = retire()

    /** Queues an action submitted during widget callbacks until [advance] dispatches it. */
    fun submit(command: UiCommand) {
        // Dropped silently when not qualified; nothing is kept for later.
        if (qualified()) inputSession.defer(command)
    }

    // active() runs first and may invalidate input as a side effect before the other flags are
    // checked.
    private fun qualified(): Boolean = active() && enabled && lifecycleActive && canInteract()

    private fun active(): Boolean = when {
        disabled -> false
        contentActive() -> true
        else -> null.also {
            // null != null is always false, so this case returns false; the also block exists to
            // clear input on every check while content is paused.
            invalidateInput()
        } != null
    }

    // Shared by setEnabled(false), deactivate and a paused active(); coordinates stay NaN until
    // the next unconsumed mouse event.
    private fun invalidateInput() {
        pendingCommands.clear()
        inputSession.unknownInput()
        mouseX = Float.NaN
        mouseY = Float.NaN
    }

    /**
     * Installs behavior and keeps the collection ordered and duplicate-free. Later layers paint or
     * honor input above earlier layers.
     */
    fun install(behavior: OverlayBehavior) {
        if (behavior !in behaviors) {
            behaviors += behavior
            // sortBy is stable, so behaviors on the same layer keep installation order; two
            // layer-10 renders draw in the order added.
            behaviors.sortBy(OverlayBehavior::layer)
        }
    }

    /** Adds one render callback, by default on layer 10. */
    fun render(layer: Int = 10, callback: OverlayContext.(alphaMult: Float) -> Unit) {
        install(RenderBehavior(layer, callback))
    }

    /**
     * Adds one input callback, by default on layer 20. Unconsumed mouse events inside the panel
     * receive an [OverlayContext] with this overlay's latest pointer sample.
     */
    fun input(layer: Int = 20, callback: OverlayContext.(InputEventAPI) -> UiCommand?) {
        install(InputBehavior(layer, callback))
    }

    private fun context(): OverlayContext = OverlayContext(panel, mouseX, mouseY)

    override fun render(alphaMult: Float) {
        // Uses active(), not qualified(), so a disabled or deactivated overlay still paints while
        // its input is blocked.
        if (!active()) return
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS)
        try {
            // Callbacks start from untextured drawing with standard alpha blending; a behavior
            // that needs textures must enable them itself.
            GL11.glDisable(GL11.GL_TEXTURE_2D)
            GL11.glEnable(GL11.GL_BLEND)
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA)
            val context = context()
            behaviors.forEach { behavior -> behavior.render(context, alphaMult) }
        } finally {
            // A feature callback can leave GL state dirty; the shared capture prevents that from
            // corrupting Starsector's subsequent panel, text, and texture drawing.
            GL11.glPopAttrib()
        }
    }

    override fun processInput(events: List<InputEventAPI>) {
        if (!qualified()) return
        // Sampling before the loop gives key actions in this batch a current pointer, even when
        // that mouse event lies outside the panel.
        events.firstOrNull { !it.isConsumed && it.isMouseEvent }?.let { event ->
            mouseX = event.x
            mouseY = event.y
        }
        for (event in events) {
            if (event.isConsumed) {
                // Consumed events skip behaviors but still tell the session the input state is
                // unknown.
                inputSession.unknownInput()
                continue
            }
            // Every behavior observes every unconsumed event, whatever its layer and whether it is
            // a key or mouse event.
            behaviors.forEach { behavior -> behavior.observeInput(event) }
            val input = KeyInput.read(event)
            // Key events never reach the mouse path; the event is consumed only when the session
            // reports it handled.
            if (input != null) {
                if (
                    inputSession.dispatch(
                        input,
                        ActionInvocation(ActionOrigin.KEYBOARD, mouseX, mouseY, key = input),
                    )
                ) {
                    event.consume()
                }
                continue
            }

            // Mouse events outside the panel are left untouched for other UI.
            if (event.isMouseEvent && contains(panel, event.x, event.y)) {
                mouseX = event.x
                mouseY = event.y
                val context = context()
                // Walks from the highest layer down; the first non-null command wins, so a higher
                // layer shadows lower ones.
                val command = behaviors.indices.reversed().firstNotNullOfOrNull { index ->
                    behaviors[index].command(context, event)
                }
                if (command != null) {
                    submit(command)
                    // Consumed even if submit then drops the command because qualification
                    // changed.
                    event.consume()
                }
            }
        }
    }

    override fun advance(amount: Float) {
        // When not qualified the queue is left as it is; only the invalidation paths and retire
        // empty it.
        if (!qualified()) return
        var refresh = false
        while (pendingCommands.isNotEmpty()) {
            // execute runs before ||, so every command is handled; with results false, true, false
            // refresh ends true and requestRefresh runs once.
            refresh = pendingCommands.removeFirst().execute(commandHandler) || refresh
        }
        if (refresh) requestRefresh()
        val context = context()
        // Behaviors advance after the queued commands and the refresh request, on every frame the
        // overlay qualifies.
        behaviors.forEach { behavior -> behavior.advance(context, amount) }
    }
}

internal fun UIPanelAPI.attachOverlay(
    width: Float,
    height: Float,
    canInteract: () -> Boolean = { true },
    contentActive: () -> Boolean = canInteract,
    build: CustomPanelAPI.(PickerOverlay) -> Unit
): CustomPanelAPI {
    val host = this
    // A one-element holder lets the gate lambdas read the panel, which exists only after the
    // overlay has been passed to createCustom.
    val handle = arrayOfNulls<CustomPanelAPI>(1)
    val overlay: PickerOverlay = PickerOverlay(
        {
            // Both gates return false until the panel is stored and again once it is no longer a
            // direct child of host, so a detached overlay stops reacting.
            canInteract() && handle[0]?.let {
                NativePanelTree.isDirectChild(host, it)
            } == true
        },
        {
            contentActive() && handle[0]?.let {
                NativePanelTree.isDirectChild(host, it)
            } == true
        }
    )
    val panel = Global.getSettings()
        .createCustom(width, height, overlay)
    handle[0] = panel
    overlay.panel = panel
    addComponent(panel)
    panel.build(overlay)
    return panel
}

// The same overlay mount with the host passed first.
@JvmName("attachOverlayTo")
internal fun attachOverlay(
    host: UIPanelAPI,
    width: Float,
    height: Float,
    canInteract: () -> Boolean = { true },
    contentActive: () -> Boolean = canInteract,
    build: CustomPanelAPI.(PickerOverlay) -> Unit
): CustomPanelAPI = host.attachOverlay(width, height, canInteract, contentActive, build)

internal fun UIPanelAPI.attachScrollableSidebar(
    x: Float, y: Float,
    measurement: PanelLayoutMeasurement,
    content: UIPanelAPI,
    dialog: UIPanelAPI
): UIPanelAPI {
    // The content is taken off this panel so it can be re-parented inside the scroll element
    // below.
    removeComponent(content)
    val rail = FilterRow(
        this,
        measurement.viewport.width,
        measurement.viewport.height,
        dialog,
        requestRefresh = { NativePicker.requestEnhancedFiltersChanged(dialog) }
    )
    rail.opaque = true
    val scroll = NativeControls.scrollContent(
        rail.panel,
        ContentBox(
            measurement.viewport.copy(),
            measurement.nativeContent.copy()
        )
    )
    content.position.setSize(
        measurement.nativeContent.width,
        measurement.nativeContent.height
    )
    scroll.element.addCustom(content, 0f)
    NativeControls.attach(rail.panel, scroll)
    rail.panel.position.inTL(x, y)
    // Restore the layer order after the scroll host was added.
    NativeLayerOrder.reconcileSurfaceOrder(this)
    // The offset saved for this dialog is restored here, and the after-advance hook keeps saving
    // it every frame, falling back to 0 when there is no scroller.
    scroll.scroller?.yOffset = NativePicker.sidebarScroll(dialog)
    rail.afterAdvance = {
        runCatching {
            NativePicker.rememberSidebarScroll(
                dialog,
                scroll.scroller?.yOffset ?: 0f
            )
        }
    }
    return rail.panel
}

internal fun UIPanelAPI.mountPickerRail(
    x: Float, y: Float,
    measurement: PanelLayoutMeasurement,
    layout: PanelLayout,
    dialog: UIPanelAPI,
    context: UiContentPreparation
): PickerRailFragment {
    val rail = FilterRow(
        this,
        measurement.viewport.width,
        measurement.nativeContent.height,
        dialog,
        requestRefresh = { NativePicker.requestEnhancedFiltersChanged(dialog) }
    )
    rail.opaque = true
    rail.panel.position.inTL(x, y)
    layout.arrange(measurement)
    val lease = layout.insertFragment(rail, context)
    // When scrolling is required, the rail panel moves into a new scrollable sidebar, and that
    // sidebar becomes the surface recorded for the lease.
    val ownedSurface = if (measurement.scrollRequired) {
        attachScrollableSidebar(
            x,
            y,
            measurement,
            rail.panel,
            dialog
        ) as CustomPanelAPI
    } else {
        rail.panel
    }
    layout.recordSurface(lease, ownedSurface)
    NativeLayerOrder.reconcileSurfaceOrder(this)
    return PickerRailFragment(ownedSurface, lease)
}
