/*
 * Gathers every weapon cell in the native picker list, works out its similarity to the current
 * reference weapon and its upgrade data once, and then registers a viewport decoration that draws
 * badges and overlays from that cached data. contribute builds immutable WeaponRow values first,
 * so each prepare step runs only once per rebuild. The viewport port mounts an overlay that
 * attaches the information glyphs, draws the visible rows' item styling, favorite highlights, the
 * similarity divider and group badges every frame, takes value-border tier and item group keys and
 * turns shift-clicks into favorite toggles. Its return value gives information snapshots, keyed by
 * weapon ID, for the rows that carry upgrade details.
 */
package calvavo.features.picker

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.loading.WeaponSpecAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import java.awt.Color
import kotlin.jvm.internal.Ref
import org.lwjgl.opengl.GL11
import calvavo.compatibility.ValueBordersIntegration
import calvavo.ui.style.NativeItemStyle
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.input.UiCommand
import calvavo.ui.input.InputScope
import calvavo.ui.input.ActionCategory
import calvavo.ui.input.DetailInputOwnership
import calvavo.geometry.LayoutRect
import calvavo.game.ui.height
import calvavo.game.ui.contains
import calvavo.game.ui.NativeModalGuard
import calvavo.compatibility.ValueBorderKind
import calvavo.diagnostics.ui.PickerDiagnostics
import calvavo.diagnostics.ui.UiPerformance
import calvavo.features.details.WeaponInformationSnapshot
import calvavo.features.details.WeaponUpgradeRules
import calvavo.game.ui.bottom
import calvavo.game.ui.left
import calvavo.game.ui.right
import calvavo.game.ui.top
import calvavo.game.ui.width
import calvavo.persistence.ItemGroupKind
import calvavo.ui.layout.GameWindowLayout
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.style.SemanticColorRole
import calvavo.ui.style.UiPalette

/** 武器行识别、升级补丁提示与武器分组标记合并为一次列表重建。 */
internal object WeaponDecorations {
    /**
     * Per-cell result computed once per rebuild and captured by the decoration and draw closures,
     * so scrolling never recomputes similarity or upgrade data.
     */
    internal data class WeaponRow(
        val item: UIComponentAPI,
        val spec: WeaponSpecAPI,
        val extraMechanisms: Set<String>,
        val similar: Boolean,
        val upgrade: WeaponUpgradeRules.Result,
    )

    /**
     * Returns the index of the first non-similar row, or null when comparison is off or no row is
     * dissimilar; for example, [true, true, false, true] gives 2 and [true, true] gives null.
     */
    internal fun similarityBoundaryIndex(
        similar: List<Boolean>,
        active: Boolean,
    ): Int? {
        if (!active) return null
        return similar.indexOfFirst { !it }.takeIf { it >= 0 }
    }

    internal fun contribute(
        page: PickerPageAssembly,
        frame: NativePicker.Frame,
        state: WeaponState,
        columns: Int,
    ): Map<String, WeaponInformationSnapshot> {
        // The reference only counts while the similar-weapons toggle is on; a null reference turns
        // off both the batch and the divider.
        val reference = state.similarityReference?.takeIf { state.similarWeapons.isEnabled }
        // A cached batch is used only if it was built for this same reference ID, so a stale batch
        // never marks rows.
        val similarityBatch = state.similarityBatch?.takeIf {
            reference != null && it.referenceId == reference.weaponId
        }
        // These counters only feed the lazily built performance message.
        val preparedCount = Ref.IntRef().apply { element = -1 }
        val upgradeExtractions = Ref.IntRef()
        val rows = UiPerformance.measure(
            frame.dialog,
            "weapon",
            UiPerformance.Operation.WEAPON_INFORMATION_PREPARE,
            { mapOf("prepared" to preparedCount.element, "upgradeExtractions" to upgradeExtractions.element) },
            RowsSupplier(reference, upgradeExtractions, frame, similarityBatch, preparedCount),
        )
        PickerDiagnostics.dumpItemTheme(frame, "weapon", "attach", rows.size)
        // With no weapon rows, no viewport decoration is registered.
        if (rows.isEmpty()) return emptyMap()
        val boundaryIndex = similarityBoundaryIndex(
            similar = rows.map(WeaponRow::similar),
            active = reference != null,
        )
        // The divider keeps the component, not the index, so each frame reads the row's current
        // scrolled position.
        val similarityBoundary = boundaryIndex?.let { rows[it].item }
        val slot = state.favoriteSlotKey
        val window = GameWindowLayout.resolve(Global.getSettings())
        val scale = ResponsiveMetrics.forScreen(window.width, window.height).scale
        val groupSets = ItemGroupBadge.snapshot(ItemGroupKind.WEAPON)
        // If any row belongs to a group, every decorated row reserves the emblem column so the
        // badges line up.
        val groupedRows = rows.count {
            ItemGroupBadge.memberships(it.spec.weaponId, groupSets).isNotEmpty()
        }
        // 输入值决定视口装饰何时需要重建。
        page.viewportPort(
            "picker.weapon.rows",
            frame.list,
            PickerPageAssembly.ContentInputs(
                listOf(
                    frame.list,
                    state,
                ) + rows.flatMap { listOf(it.item, it.spec) } + listOfNotNull(reference),
                listOf(
                    columns,
                    scale,
                    slot,
                    groupSets,
                    ValueBordersIntegration.editAvailable,
                    reference?.weaponId,
                    reference?.weaponName,
                    rows.map {
                        // Each row's ID, value, mechanisms, similarity and upgrade result are part
                        // of the rebuild key, so a change in any of them redecorates.
                        listOf(
                            it.spec.weaponId,
                            it.spec.baseValue,
                            it.extraMechanisms,
                            it.similar,
                            it.upgrade,
                        )
                    },
                ),
            ),
        ) {
            val context = this
            // Set by the attach callback and returned as the port's lease.
            var lease: PickerOverlay? = null
            val overlay = attachOverlay(
                context.surface,
                context.budget.width,
                context.budget.height,
                context::acceptsInput,
                context::isContentActive,
            ) { plugin ->
                lease = plugin
                plugin.requestRefresh = { NativePicker.requestEnhancedFiltersChanged(frame.dialog) }
                // Hover input stays inactive while either search field has focus, the dialog is
                // unmounted, or a modal blocks the panel.
                val hoverScope = plugin.inputSession.scope(InputScope.HOVER, {
                    !state.input.searchFocused &&
                        !state.sourceBrowse.editor.searchFocused &&
                        NativeModalGuard.isMounted(frame.dialog) &&
                        !DetailInputOwnership.blockedByModal(plugin.panel)
                }).also { plugin.inputSession.foreground(it) }
                plugin.inputSession.registerCategory(ActionCategory.GROUP, hoverScope, command = RowToggleResolver(frame, rows))
                // Each item's token is its row index as text. Without a tier control, tier
                // commands report false.
                val tierControl = if (ValueBordersIntegration.editAvailable) ValueBorderTierControl(
                    plugin,
                    frame,
                    state,
                    ValueBorderKind.WEAPON,
                    rows.mapIndexed { index, row ->
                        ValueBorderTierControl.Item(row.item, row.spec.weaponId, row.spec.baseValue, token = index.toString())
                    },
                    hoverScope,
                    { state.sortDropdownOpen },
                    { state.sortMode == WeaponSortMode.VALUE_BORDERS },
                ) else null
                tierControl?.let(plugin::install)
                plugin.commandHandler = CommandDispatch(tierControl)
                // The upgrade and mechanism glyphs are attached once to the rows that carry
                // information.
                UiPerformance.measure(
                    frame.dialog,
                    "weapon",
                    UiPerformance.Operation.WEAPON_INFORMATION_TARGETS,
                    {
                        mapOf(
                            "rows" to rows.size,
                            "targets" to rows.count { WeaponUpgradeBadge.hasInformation(it.upgrade, it.extraMechanisms) },
                            "marked" to rows.count { it.upgrade.marked },
                            "grouped" to groupedRows,
                        )
                    },
                ) {
                    rows.filter { WeaponUpgradeBadge.hasInformation(it.upgrade, it.extraMechanisms) }.forEach { row ->
                        WeaponUpgradeBadge.attach(
                            plugin,
                            row.item,
                            frame.dialog,
                            row.upgrade,
                            reference?.weaponName.orEmpty(),
                            scale,
                            row.extraMechanisms,
                        )
                    }
                }
                // Rows drawn by the last render pass; the badge layer reuses them.
                var lastRendered: List<WeaponRow> = emptyList()
                // These overlays are redrawn every frame and fade with the viewport's opacity.
                plugin.render(0) { alpha ->
                    lastRendered = visibleRows(rows, panel)
                    val favoriteColor = UiPalette.semantic(SemanticColorRole.FAVORITE)
                    lastRendered.forEach { row ->
                        NativeItemStyle.render(row.item, panel, alpha, contains(row.item, mouseX, mouseY))
                        // Favorite highlights are drawn only when a slot is bound, because
                        // favorites are kept per slot.
                        if (slot != null && row.spec.weaponId in state.favoriteWeaponIds) {
                            FavoriteItemHighlight.render(row.item, panel, favoriteColor, alpha, contains(row.item, mouseX, mouseY), scale)
                        }
                    }
                    drawSimilarityBoundary(
                        boundary = similarityBoundary,
                        itemWidth = rows.firstOrNull()?.item?.width,
                        columns = columns,
                        viewport = panel,
                        alpha = alpha,
                    )
                }
                // Group badges, shifted left past the information glyph on rows that show one.
                plugin.render(10) { alpha ->
                    val clip = LayoutRect(panel.left, panel.bottom, panel.width, panel.height)
                    lastRendered.forEach { row ->
                        ItemGroupBadge.render(
                            LayoutRect(row.item.left, row.item.bottom, row.item.width, row.item.height),
                            clip,
                            ItemGroupBadge.memberships(row.spec.weaponId, groupSets),
                            scale,
                            alpha,
                            if (WeaponUpgradeBadge.hasInformation(row.upgrade, row.extraMechanisms)) {
                                WeaponUpgradeBadge.size(scale) + LayoutDefinitions.pickerUpgradeMarkGap * scale
                            } else 0f,
                        )
                    }
                }
                // Shift-click on a visible row toggles that weapon's favorite state for the slot.
                if (slot != null) plugin.input(20) { event ->
                    if (event.isLMBDownEvent && event.isShiftDown) {
                        visibleRows(rows, panel)
                            .firstOrNull { contains(it.item, event.x, event.y) }
                            ?.let { UiCommand.ToggleWeaponFavorite(slot, it.spec.weaponId) }
                    } else null
                }
            }
            overlay.position.inTL(0f, 0f)
            checkNotNull(lease)
        }
        // 此处只为实际存在升级信息的行产生快照。
        return rows.filter {
            // Rows without upgrade or mechanism information get no snapshot; associate keeps the
            // last row if two share a weapon ID.
            WeaponUpgradeBadge.hasInformation(it.upgrade, it.extraMechanisms)
        }.associate { row ->
            row.spec.weaponId to WeaponInformationSnapshot(
                weaponId = row.spec.weaponId,
                referenceId = reference?.weaponId,
                referenceName = reference?.weaponName.orEmpty(),
                mechanisms = row.extraMechanisms,
                upgrade = row.upgrade,
            )
        }
    }

    internal fun visibleRows(
        rows: List<WeaponRow>,
        viewport: UIComponentAPI,
    ): List<WeaponRow> = VisibleRowWindow.visible(
        rows = rows,
        viewport = viewport,
        component = { it.item },
    )

    /**
     * Draws a 2-pixel strip in the similarity color whose bottom edge sits at the top of the first
     * dissimilar row.
     */
    internal fun drawSimilarityBoundary(
        boundary: UIComponentAPI?,
        itemWidth: Float?,
        columns: Int,
        viewport: UIComponentAPI,
        alpha: Float,
    ) {
        val row = boundary ?: return
        // Skips drawing while the row's top lies outside the viewport's vertical range.
        if (row.top !in viewport.bottom..viewport.top) return
        glColor(UiPalette.semantic(SemanticColorRole.SIMILARITY), alpha)
        // The width is cell width times column count, clamped to the right edge; with left 100,
        // cell width 80 and 4 columns it gives 420, cut to 400 if the viewport ends there. It
        // falls back to the row's own width when no metrics exist.
        GL11.glRectf(
            viewport.left,
            row.top - 2f,
            (viewport.left + (itemWidth ?: row.width) * columns).coerceAtMost(viewport.right),
            row.top,
        )
    }

    private fun glColor(color: Color, alpha: Float) {
        // Scales the 0–255 channels to GL's 0–1 range and replaces the color's own alpha with the
        // given one.
        GL11.glColor4f(color.red / 255f, color.green / 255f, color.blue / 255f, alpha)
    }
}
