/*
 * Builds the parts of a target-test refit dialog (buttons, section headings, target slots and
 * selectable cards) and registers each into a shared content-binding map and a list of
 * selection-outline bindings that every builder receives. Selectable cards place a label-less
 * native button over a hitbox rectangle and draw the title as a separate paragraph. The observe
 * callback receives a diagnostic event describing each card's layout. Constructor gateways default
 * to stubs: browse stats with empty fields, content lookups that yield null, and an action gateway
 * that fails when used.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI
import java.awt.Color
import calvavo.api.ui.UiExternalContent
import calvavo.game.ui.NativeControls
import calvavo.game.ui.NativeTooltip
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.ui.controls.SelectionOutline
import calvavo.ui.style.Typography
import calvavo.ui.style.UiPalette

class TargetTestRefitDialog(
    private val configData: TargetTestConfigData,
    private val comparisonGateway: TargetTestComparisonGateway,
    private val stateStore: RefitUiStateStore,
    private val result: TargetTestComparisonResult? = null,
    private val observe: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    private val browseData: ShipBrowseDataReadGateway = ShipBrowseDataReadGateway { id ->
        ShipBrowseStats(id = id, displayName = ShipNamePolicy.displayName(id, ""), hullName = "", hullSize = "", designation = "", systemName = "", hasExclerpta = false, arsenalCredits = 0)
    },
    private val contentGateway: TargetTestContentGateway = TargetTestContentGateway { _, _, _, _, _ -> null },
    private val actionGateway: TargetTestActionGateway = TargetTestActionGateway {
        // Reaching this default throws IllegalStateException, so an actionGateway must be supplied
        // wherever actions are actually run.
        error("target test action gateway is unavailable")
    },
) {
    // Wraps buttonComponent and hands it to buildContentComponent under the same id. By default,
    // available returns the enabled flag captured at build time, and selected is always false.
    private fun buildContentButton(
        root: CustomPanelAPI,
        contentBindings: LinkedHashMap<String, UiExternalContent>,
        targetCards: MutableList<SelectionOutline.Binding>,
        plugin: ContentPlugin,
        id: String,
        label: String,
        command: Any,
        enabled: Boolean = true,
        available: () -> Boolean = { enabled },
        help: String? = null,
        color: Color = UiPalette.accent(),
        selected: () -> Boolean = { false },
    ) {
        buildContentComponent(contentBindings, targetCards, plugin, id, buttonComponent(id, label, command, enabled, available, help, color, selected, root))
    }

    // Adding the binding lets the outline follow this button, with the selected lambda evaluated
    // each time it is read.
    private fun buildContentCardOutline(targetCards: MutableList<SelectionOutline.Binding>, button: ButtonAPI, selected: () -> Boolean) {
        targetCards += SelectionOutline.Binding(button, selected)
    }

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
            id,
            "",
            command,
            true,
            host,
            model.getValue("select"),
            tooltip = if (wingId == null) label else null,
            // Wing cards show the stock fighter details; a plain title tooltip is used only if those could not be attached.
            tooltipHint = { control, tip -> buildContentCardOutline(targetCards, control, selected); if (wingId != null) { stockDetail = NativeTooltip.attachFighter(control, wingId); if (!stockDetail) NativeControls.tooltip(control, tip, label, (model.getValue("select").width * 2f).coerceAtMost(440f), TooltipMakerAPI.TooltipLocation.ABOVE) } },
            color = UiPalette.accent(),
            active = selected,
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
    private fun buildContentCustom(root: CustomPanelAPI, contentBindings: LinkedHashMap<String, UiExternalContent>, targetCards: MutableList<SelectionOutline.Binding>, plugin: ContentPlugin, parameter: TargetTestCustomParameter, id: String) {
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

    private fun buildContentSection(contentBindings: LinkedHashMap<String, UiExternalContent>, targetCards: MutableList<SelectionOutline.Binding>, plugin: ContentPlugin, id: String, text: String, major: Boolean = true, pad: Int = 3) {
        buildContentComponent(contentBindings, targetCards, plugin, id, sectionComponent(major, text, pad))
    }

    // The moving-ship slot uses one fixed id, while target slots use one id per catalog kind, such
    // as browse-target- followed by the kind name.
    private fun buildContentTargetSlot(root: CustomPanelAPI, targetCards: MutableList<SelectionOutline.Binding>, contentBindings: LinkedHashMap<String, UiExternalContent>, plugin: ContentPlugin, kind: TargetTestCatalogKind, moving: Boolean = false) {
        buildContentComponent(contentBindings, targetCards, plugin, if (moving) "browse-moving-ship" else "browse-target-${kind.name}", targetSlotComponent(moving, kind, root, targetCards))
    }

    // checked is the only mutable field; the other fields are fixed when the binding is created.
    private data class Binding(val button: ButtonAPI, val command: Any, val selected: () -> Boolean, val available: () -> Boolean, var checked: Boolean)

    enum class Action {
        START,
        CLOSE,
        REPEAT,
        SETUP,
    }

    // A member-less singleton, so its single identity can serve as a distinct marker value.
    private object BrowseMovingShip

    private enum class CustomAction {
        APPLY,
        CANCEL,
    }

    enum class ReportCommand {
        OVERVIEW,
        ANALYSIS,
        DETAILS,
    }

    companion object {
        /**
         * A null id gives the unset text. If the settings lookup throws, for example for an
         * unknown id, the id itself is returned instead of a weapon name.
         */
        fun weaponName(id: String?): String = id?.let { runCatching { Global.getSettings().getWeaponSpec(it).weaponName }.getOrDefault(it) } ?: I18n.text("targetTest.refit.unset")
    }
}
