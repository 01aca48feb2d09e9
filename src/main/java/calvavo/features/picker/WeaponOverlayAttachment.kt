/*
 * Decorates a weapon picker overlay once it is attached. It stores the overlay in the shared lease
 * and registers information targets for rows that carry upgrade details. It also sets up a hover
 * input scope, an optional value-border tier control and a group-command handler. Render layer 0
 * scans the visible rows, stores them in `lastRendered` and draws item styling, favorite
 * highlights and the similarity boundary. Render layer 10 draws group badges from whatever list
 * layer 0 last stored. When a slot is set, input layer 20 turns shift-clicks into favorite
 * toggles.
 */
package calvavo.features.picker

import com.fs.starfarer.api.loading.WeaponSpecAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref
import calvavo.compatibility.ValueBorderKind
import calvavo.compatibility.ValueBordersIntegration
import calvavo.diagnostics.ui.PickerDiagnostics
import calvavo.diagnostics.ui.UiPerformance
import calvavo.game.ui.contains
import calvavo.game.ui.bottom
import calvavo.game.ui.height
import calvavo.game.ui.left
import calvavo.game.ui.width
import calvavo.game.ui.NativeModalGuard
import calvavo.geometry.LayoutRect
import calvavo.ui.input.ActionCategory
import calvavo.ui.input.DetailInputOwnership
import calvavo.ui.input.InputScope
import calvavo.ui.input.UiCommand
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.style.NativeItemStyle
import calvavo.ui.style.SemanticColorRole
import calvavo.ui.style.UiPalette

/**
 * `lease` and `themeRenderDumped` are reference holders shared with the code that creates this
 * callback. Writes to them here are visible to every holder of the same reference.
 */
private class WeaponOverlayAttachment(
    private val lease: Ref.ObjectRef<PickerOverlay>,
    private val rows: List<WeaponDecorations.WeaponRow>,
    private val frame: NativePicker.Frame,
    private val state: WeaponState,
    private val slot: String?,
    private val reference: WeaponSpecAPI?,
    private val scale: Float,
    private val themeRenderDumped: Ref.BooleanRef,
    private val similarityBoundary: UIComponentAPI,
    private val columns: Int,
    private val groupSets: List<Set<String>>
) : Function2<CustomPanelAPI, PickerOverlay, Unit> {
    override fun invoke(p1: CustomPanelAPI, p2: PickerOverlay) {
        val overlay = p2
        // The overlay is published before any setup, so holders of the lease can reach it while
        // the rest of this method runs.
        this.lease.element = overlay
        // The visible-row list is shared between render layers. It starts empty, so layer 10 draws
        // no badges until layer 0 has scanned.
        val lastRendered = Ref.ObjectRef<List<WeaponDecorations.WeaponRow>>()
        lastRendered.element = emptyList()
        // The same `hasInformation` test is used in layer 10 to reserve space for the upgrade mark
        // beside the group badges.
        val upgradeRows = rows.filter { row -> WeaponUpgradeBadge.hasInformation(row.upgrade, row.extraMechanisms) }
        UiPerformance.measure(frame.dialog, "weapon", UiPerformance.Operation.WEAPON_INFORMATION_TARGETS, { mapOf("rows" to rows.size, "targets" to upgradeRows.size) }) {
            upgradeRows.forEach { row -> WeaponInformationFactory.register(overlay, frame, row, reference, scale) }
        }
        // The predicate is re-evaluated on use. Hover input stays inactive while either search
        // field has focus, the dialog is unmounted, or a modal blocks the panel.
        val hoverScope = overlay.inputSession.scope(InputScope.HOVER, { !state.input.searchFocused && !state.sourceBrowse.editor.searchFocused && NativeModalGuard.isMounted(frame.dialog) && !DetailInputOwnership.blockedByModal(overlay.panel) })
        overlay.inputSession.foreground(hoverScope)
        // Each item's `rowIndex` is its position as text, so the third row gets "2". The dropdown
        // and sort-mode lambdas read `state` on every call rather than capturing current values.
        val tierControl = if (ValueBordersIntegration.editAvailable) ValueBorderTierControl(overlay, frame, state, ValueBorderKind.WEAPON, rows.mapIndexed { index, row -> ValueBorderTierControl.Item(row.item, row.spec.weaponId, row.spec.baseValue, rowIndex = index.toString()) }, hoverScope, { state.sortDropdownOpen }, { state.sortMode == WeaponSortMode.VALUE_BORDERS }) else null
        // Without a tier control, every command reports false.
        overlay.setCommandHandler { command -> tierControl?.handle(command) ?: false }
        overlay.setRequestRefresh { frame.requestRefresh() }
        if (tierControl != null) overlay.install(tierControl)
        overlay.inputSession.registerCategory(ActionCategory.GROUP, hoverScope, handler = { input, event -> WeaponDecorations.groupCommand(frame, rows, input, event) })
        overlay.render(0) { context, alpha ->
            var visibleCount = -1
            lastRendered.element = UiPerformance.measure(frame.dialog, "weapon", UiPerformance.Operation.VISIBLE_ROW_SCAN, { mapOf("rows" to rows.size, "visible" to visibleCount) }) {
                WeaponDecorations.visibleRows(rows, context.panel).also { visibleCount = it.size }
            }
            // The item theme is dumped once, on the first render that shows any rows.
            if (!themeRenderDumped.element && lastRendered.element.isNotEmpty()) {
                themeRenderDumped.element = true
                PickerDiagnostics.dumpItemTheme(frame, "weapon", "render", rows.size, lastRendered.element.size, alpha)
            }
            val favoriteColor = UiPalette.semantic(SemanticColorRole.FAVORITE)
            lastRendered.element.forEach { row ->
                NativeItemStyle.render(row.item, context.panel, alpha, row.item.contains(context.mouseX, context.mouseY))
                // Favorite highlights are drawn only when a slot is bound, because favorites are
                // toggled per slot.
                if (slot != null && row.spec.weaponId in state.favoriteWeaponIds) FavoriteItemHighlight.render(row.item, context.panel, favoriteColor, alpha, row.item.contains(context.mouseX, context.mouseY), scale)
            }
            // When `rows` is empty, the width passed here is null.
            WeaponDecorations.drawSimilarityBoundary(similarityBoundary, rows.firstOrNull()?.item?.width, columns, context.panel, alpha)
        }
        overlay.render(10) { context, alpha ->
            val itemBounds = context.panel.run { LayoutRect(left, bottom, width, height) }
            lastRendered.element.forEach { row ->
                val rowBounds = row.item.run { LayoutRect(left, bottom, width, height) }
                // Rows showing an upgrade mark shift their group badges by the mark size plus the
                // gap, both scaled. At scale 2 the shift is `size(2)` plus twice
                // `pickerUpgradeMarkGap`; other rows get 0.
                ItemGroupBadge.render(rowBounds, itemBounds, ItemGroupBadge.memberships(row.spec.weaponId, groupSets), scale, alpha, if (WeaponUpgradeBadge.hasInformation(row.upgrade, row.extraMechanisms)) WeaponUpgradeBadge.size(scale) + LayoutDefinitions.pickerUpgradeMarkGap * scale else 0f)
            }
        }
        // Shift-click on a visible row toggles that weapon's favorite state for the slot.
        if (slot != null) overlay.input(20) { input, event -> if (event.isLMBDownEvent && event.isShiftDown) WeaponDecorations.visibleRows(rows, input.panel).firstOrNull { it.item.contains(event.x, event.y) }?.let { UiCommand.ToggleWeaponFavorite(slot, it.spec.weaponId) } else null }
    }
}
