/*
 * Builds the setup screen of a two-weapon target-test comparison: a dimmed backdrop with a framed
 * surface, A and B weapon slot cards, command buttons, and external content blocks registered by
 * id. Each button is recorded in `bindings` and in `selectionVisuals`, whose read and apply pair
 * pulls availability and selection from lambdas so the enabled and checked flags can be refreshed
 * after creation. Commands reach `enqueue` through `buildContentSubmit` only while this dialog is
 * open, owns the given root and its tree is active. Layout facts about the slots are reported
 * through `observe`.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.CustomUIPanelPlugin
import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import java.awt.Color
import kotlin.math.min
import org.lwjgl.opengl.GL11.*
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.api.ui.UiTreeHandle
import calvavo.api.ui.UiTreeState
import calvavo.game.ui.NativeControls
import calvavo.game.ui.NativeWeaponCatalogItem
import calvavo.game.ui.drawBorder
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.ui.controls.FilterRow
import calvavo.ui.controls.SelectionOutline
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.dialogs.SelectionDialogs
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.style.Typography
import calvavo.ui.style.UiPalette

internal class TargetTestRefitDialog {
    /**
     * `ReportCommand` values are drawn as folder tabs; every other checkbox-class command gets an
     * area checkbox.
     */
    internal enum class ReportCommand { OVERVIEW, ANALYSIS, DETAILS }
    private val draft: TargetTestComparison
    private val observe: (String, Map<String, Any?>) -> Unit
    /**
     * Once set, `buildContentSubmit` stops queueing commands from this dialog.
     */
    private var closed = false
    /**
     * Compared by identity against the root in `buildContentSubmit`, so a panel that is no longer
     * `panel` cannot submit commands.
     */
    internal var panel: CustomPanelAPI? = null
    /**
     * Readable from outside, but only this class assigns it; submissions need its state to be
     * `UiTreeState.ACTIVE`.
     */
    var setupTree: UiTreeHandle? = null
        private set

    private val selectors: SelectionDialogs
    /**
     * One entry per button made by `buildContentNativeButton`, holding its command, its lambdas
     * and the last checked state applied.
     */
    private val bindings = mutableListOf<Binding>()
    /**
     * Must be assigned before any `buildContentNativeButton` call, because that method adds to it
     * unconditionally.
     */
    private lateinit var selectionVisuals: SelectionVisualGroup<Pair<Boolean, Boolean>>

    /**
     * Paints three layers: a full-window black scrim, then the report surface rectangle, then an
     * accent border around it.
     */
    private fun drawBackground(windowWidth: Float, windowHeight: Float, x: Float, y: Float, width: Float, height: Float, alpha: Float) {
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
                    clearSlot(submit, side),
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
                controls.nativeButton(previous, slot.card, onDecode = decoded)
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

    // Commands are only queued while this panel is the live setup root and no selector or number input is open.
    private fun buildContentSubmit(dialog: TargetTestRefitDialog, root: CustomPanelAPI, command: Any) {
        // `panel === root` is a reference check, so a rebuilt panel with equal contents still does
        // not match an older root.
        if (!dialog.closed && dialog.panel === root && dialog.setupTree?.state() == UiTreeState.ACTIVE && !dialog.selectors.isOpen && !dialog.nativeNumberOpen) dialog.enqueue(command)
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

    private fun buildContentNativeButton(
        root: CustomPanelAPI,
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
                linkedButton = host !== root,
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
            read = { available() to selected() },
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
        override fun render(root: CustomPanelAPI, bounds: LayoutRect, preparation: UiContentPreparation) {
            // Passes the root, bounds and preparation through to the stored lambda unchanged.
            render.invoke(root, bounds, preparation)
        }
    }

}
