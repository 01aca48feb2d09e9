/*
 * A slider with two handles lets the user pick a lower and an upper range bound for a picker's
 * filter state. The constructor mounts a custom panel with a text label under the parent and
 * copies the stored bounds into preview values, clamped to the configured limits. processInput
 * moves the nearer handle during a left-button drag and changes only the preview values, marking
 * them dirty. advance writes the preview back to the PickerState and calls changed once the drag
 * ends. When nothing is pending, advance pulls outside changes into the preview, and render draws
 * the track, ticks, filled span and handles with GL11.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.LabelAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import kotlin.math.abs
import org.lwjgl.input.Mouse
import org.lwjgl.opengl.GL11
import calvavo.api.ui.UiContentLease
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.features.picker.WeaponState
import calvavo.game.ui.contains
import calvavo.game.ui.getBottom
import calvavo.game.ui.getLeft
import calvavo.game.ui.NativePanelTree
import calvavo.localization.I18n
import calvavo.search.FilterSelection
import calvavo.search.PickerState
import calvavo.ui.input.UiSurfacePart
import calvavo.ui.layout.ContentBox
import calvavo.ui.layout.LayoutInsets
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.style.Typography
import calvavo.ui.style.UiPalette

class RangeControl(
    parent: UIPanelAPI,
    width: Float,
    height: Float,
    private val data: PickerState,
    private val numericLabelOnly: Boolean = false,
    private val metrics: ResponsiveMetrics,
    private val canInteract: () -> Boolean = { true },
    private val contentActive: () -> Boolean = canInteract,
    private val horizontalInset: Float = metrics.padding,
    private val changed: () -> Unit
) : BaseCustomUIPanelPlugin(), UiSurfacePart, UiContentLease {
    private var dragging = false
    private var lower = false
    private var dirty = false
    private var disposed = false
    private var inputEnabled = true
    private var lifecycleActive = true
    private var preparing = true
    private var inputParent: UIPanelAPI? = parent
    val panel: CustomPanelAPI
    private val weapon = data is WeaponState
    private val min = if (weapon) RefitSettings.weaponMinRange else RefitSettings.fighterMinRange
    // Keeping max at least min + 1 means the (max - min) divisor in x() and render is never zero;
    // for example min 0 and max 0 becomes max 1.
    private val max = (if (weapon) RefitSettings.weaponMaxRange else RefitSettings.fighterMaxRange).coerceAtLeast(min + 1)
    // A step of at least 1 keeps the tick count division in render from dividing by zero.
    private val step = (if (weapon) RefitSettings.weaponRangeIncrement else RefitSettings.fighterRangeIncrement).coerceAtLeast(1)
    private val snap = if (weapon) RefitSettings.weaponRangeTickSnapping else RefitSettings.fighterRangeTickSnapping
    private val responsive = metrics
    private val box: ContentBox
    private val holder: TooltipMakerAPI
    private val label: LabelAPI
    // This is the search reset version last seen; when data reports a different one, advance drops
    // uncommitted edits.
    private var resetVersion = 0L
    // The preview bounds are what is drawn and labelled, and they can run ahead of data until
    // advance commits them.
    internal var previewLower = 0f
        private set
    internal var previewUpper = 0f
        private set

    init {
        require(horizontalInset.isFinite() && horizontalInset >= 0f) { "range_inset_invalid" }
        panel = Global.getSettings().createCustom(width, height, this)
        // Each native call below is followed by this check, so construction fails with an
        // exception if cancelInput retired the control meanwhile.
        requirePreparing()
        box = ContentBox.measure(
            width,
            height,
            LayoutInsets(horizontalInset, 0f, horizontalInset, 0f)
        )
        holder = panel.createUIElement(box.content.width, box.content.height, false)
        requirePreparing()
        Typography.apply(holder)
        requirePreparing()
        label = holder.addPara(" ", 0f)
        requirePreparing()
        resetVersion = data.input.searchResetVersion
        previewLower = data.lowerRange.coerceIn(min.toFloat(), max.toFloat())
        // The upper bound is clamped to [previewLower, max], so it never sits below the lower one;
        // stored values of 500 and 200 give 500 and 500.
        previewUpper = data.upperRange.coerceIn(previewLower, max.toFloat())
        parent.addComponent(panel)
        requirePreparing()
        check(NativePanelTree.isDirectChild(parent, panel)) { "range_mount_unresolved" }
        panel.addUIElement(holder).inTL(box.content.x, box.content.y)
        requirePreparing()
        // If clamping altered the stored values, the control starts dirty, so the first advance
        // writes the clamped bounds back and calls changed.
        dirty = data.lowerRange != previewLower || data.upperRange != previewUpper
        updateLabel()
        requirePreparing()
        // preparing is cleared only after mounting finishes, so input, advance and render ignore
        // every call made before then.
        preparing = false
        observe("mounted")
    }

    private fun inputAvailable(): Boolean =
        inputEnabled && lifecycleActive && canInteract()

    override val contentHeight: Float
        get() = panel.position.height

    // Disabling throws away any drag and uncommitted preview edit, and enabling again does not
    // bring them back.
    override fun setEnabled(value: Boolean) = run {
        inputEnabled = value
        if (!value) suspendInput()
    }

    override fun deactivate() = run {
        lifecycleActive = false
        suspendInput()
    }

    override fun reactivate() = run {
        lifecycleActive = true
    }

    // Closing retires the control for good through cancelInput.
    override fun close() = cancelInput()

    private fun observe(stage: String) {
        if (!RefitSettings.dumpUiDiagnostics) return
        // runCatching keeps a failing diagnostics write from breaking the control.
        runCatching {
            RFDebugLog.event("range_control", stage, mapOf(
                "panel" to "range",
                "lifecycle" to RFDebugLog.lifecycle(this, "range"),
                "preparing" to preparing,
                "retired" to disposed,
                "geometryOwner" to "native-range-leaf",
                "horizontalInset" to horizontalInset
            ))
        }
    }

    private fun requirePreparing() {
        if (disposed) observe("preparation_retired")
        check(!disposed) { "range_preparation_retired" }
    }

    // Active only while the content is shown and the panel is still mounted under its parent.
    private fun active(): Boolean =
        contentActive() && inputParent?.let { NativePanelTree.isDirectChild(it, panel) } == true

    // This maps a range value linearly onto screen x inside the content box; with left 100,
    // content x 10, width 200, min 0 and max 1000, a value of 500 maps to 210.
    private fun x(value: Float): Float =
        panel.getLeft() + box.content.x + (value - min) / (max - min) * box.content.width

    private fun updateLabel() {
        label.text = I18n.text(
            when {
                numericLabelOnly -> "range.numericBounds"
                weapon -> "range.bounds"
                else -> "range.engagementBounds"
            },
            "min" to previewLower.toInt(),
            "max" to if (previewUpper >= max) I18n.text("range.unlimited") else previewUpper.toInt().toString()
        )
    }

    private fun move(mouseX: Float) {
        // The mouse position becomes a fraction of the content width, and
        // FilterSelection.rangeValue turns it into a value using min, max, step and snap.
        val value = FilterSelection.rangeValue((mouseX - panel.getLeft() - box.content.x) / box.content.width, min, max, step, snap)
        val old = if (lower) previewLower else previewUpper
        // The dragged handle is clamped so it cannot pass the other handle.
        if (lower) previewLower = value.coerceAtMost(previewUpper) else previewUpper = value.coerceAtLeast(previewLower)
        // Once dirty, the flag stays set until advance commits the edit or suspendInput drops it.
        dirty = dirty || old != if (lower) previewLower else previewUpper
        updateLabel()
    }

    override fun processInput(events: List<InputEventAPI>) {
        if (disposed || preparing) return
        // A hidden or unmounted control drops any pending drag or edit instead of keeping it for
        // later.
        if (!active()) { suspendInput(); return }
        if (!inputAvailable()) return
        events.filterNot { it.isConsumed }.forEach { event ->
            val inside = panel.contains(event.x.toFloat(), event.y.toFloat())
            if (event.isLMBDownEvent && inside) {
                // The handle nearer the click is chosen, and a tie goes to the lower one; with
                // handles at 150 and 250, a click at 200 grabs the lower handle.
                lower = abs(event.x - x(previewLower)) <= abs(event.x - x(previewUpper))
                dragging = true
                move(event.x.toFloat())
                event.consume()
            } else if (dragging && (event.isMouseMoveEvent || event.isLMBUpEvent)) {
                move(event.x.toFloat())
                if (event.isLMBUpEvent) dragging = false
                event.consume()
            }
        }
    }

    override fun advance(amount: Float) {
        if (disposed || preparing) return
        if (!active()) { suspendInput(); return }
        if (!inputAvailable()) return
        // After a search reset, pending edits are dropped so the sync below reloads the bounds
        // from data.
        if (data.input.searchResetVersion != resetVersion) {
            resetVersion = data.input.searchResetVersion
            dragging = false
            dirty = false
        }
        // Bounds are synced from data only when no drag or edit is pending, so outside changes
        // never overwrite what the user is dragging.
        if (!dragging && !dirty) {
            val nextLower = data.lowerRange.coerceIn(min.toFloat(), max.toFloat())
            val nextUpper = data.upperRange.coerceIn(nextLower, max.toFloat())
            if (nextLower != previewLower || nextUpper != previewUpper) {
                previewLower = nextLower
                previewUpper = nextUpper
                updateLabel()
            }
        }
        // The live button state ends a drag whose release event never reached processInput, so the
        // edit still gets committed.
        if (dragging && !Mouse.isButtonDown(0)) dragging = false
        if (!dragging && dirty) {
            dirty = false
            data.lowerRange = previewLower
            data.upperRange = previewUpper
            changed()
        }
    }

    // Pending edits are dropped here without being written to data.
    internal fun suspendInput() {
        val pending = dragging || dirty
        dragging = false
        dirty = false
        if (pending) observe("input_suspended")
    }

    override fun cancelInput() {
        // Retiring happens only once, so repeated calls do nothing.
        if (disposed) return
        disposed = true
        inputParent = null
        suspendInput()
        observe("retired")
    }

    override fun render(alphaMult: Float) {
        if (disposed || preparing) return
        // The attribute push and the pop in finally restore GL state even if drawing throws.
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS)
        try {
            GL11.glDisable(GL11.GL_TEXTURE_2D)
            GL11.glEnable(GL11.GL_BLEND)
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA)
            val stroke = (2f * responsive.scale).coerceIn(1f, 3f)
            val tickHeight = (5f * responsive.scale).coerceIn(3f, 7f)
            val y = panel.getBottom() + (3f * responsive.scale).coerceIn(2f, 5f)
            val track = UiPalette.rangeTrack()
            GL11.glColor4f(track.red / 255f, track.green / 255f, track.blue / 255f, alphaMult)
            GL11.glRectf(x(min.toFloat()), y, x(max.toFloat()), y + stroke)
            // The number of tick intervals is the span divided by step, clamped to 1..60; 0..2000
            // with step 100 gives 20 intervals (21 marks), and step 10 is capped at 60.
            val ticks = ((max - min) / step).coerceIn(1, 60)
            for (tick in 0..ticks) {
                val at = panel.getLeft() + box.content.x + tick.toFloat() / ticks * box.content.width
                // Ticks are drawn in the track colour and spaced evenly across the content width.
                GL11.glRectf(at, y, at + 1f, y + tickHeight)
            }
            val fill = UiPalette.rangeFill()
            GL11.glColor4f(fill.red / 255f, fill.green / 255f, fill.blue / 255f, alphaMult)
            GL11.glRectf(x(previewLower), y, x(previewUpper), y + stroke)
            // Each handle is a small square centred on its bound, reaching one stroke width past
            // it on each side.
            listOf(previewLower, previewUpper).forEach { value ->
                GL11.glRectf(x(value) - stroke, y - stroke, x(value) + stroke, y + stroke * 2f)
            }
        } finally {
            GL11.glPopAttrib()
        }
    }
}
