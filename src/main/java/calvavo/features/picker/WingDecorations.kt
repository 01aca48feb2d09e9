/*
 * Decorates the fighter wing rows of a native picker list with item group badges, value border
 * tier controls and favorite markers. It pairs each list component with its wing spec, then
 * registers a viewport port whose builder creates an overlay on the port's surface. The pass
 * registered with 0 computes the visible rows into a shared variable, then draws the native row
 * style and the favorite highlight. The pass registered with 10 reuses those rows for group
 * badges, and the handler registered with 20 turns shift-left-clicks into favorite toggles. Group
 * invocations, tier adjustments and favorite toggles all arrive as commands, which the command
 * handler passes to the persistence objects.
 */
package calvavo.features.picker

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.loading.FighterWingSpecAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import calvavo.compatibility.ValueBorderKind
import calvavo.compatibility.ValueBordersIntegration
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.diagnostics.ui.PickerDiagnostics
import calvavo.diagnostics.ui.UiPerformance
import calvavo.game.ui.NativeModalGuard
import calvavo.game.ui.bottom
import calvavo.game.ui.contains
import calvavo.game.ui.height
import calvavo.game.ui.left
import calvavo.game.ui.parent
import calvavo.game.ui.width
import calvavo.geometry.LayoutRect
import calvavo.persistence.FavoriteWeapons
import calvavo.persistence.ItemGroupKind
import calvavo.persistence.ItemGroups
import calvavo.ui.input.ActionCategory
import calvavo.ui.input.DetailInputOwnership
import calvavo.ui.input.InputScope
import calvavo.ui.input.UiCommand
import calvavo.ui.layout.GameWindowLayout
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.style.NativeItemStyle
import calvavo.ui.style.SemanticColorRole
import calvavo.ui.style.UiPalette

/** Item group badges, value border tiers and favorite markers for fighter wing rows. */
internal object WingDecorations {
    /**
     * Does nothing beyond a diagnostic dump when the list holds no wing entries or is detached
     * from a parent. Otherwise it hands the page one port, whose content inputs are built from the
     * list, the state and every row.
     */
    internal fun contribute(
        page: PickerPageAssembly,
        frame: NativePicker.Frame,
        state: WingState,
    ) {
        val rows =
            NativePicker
                .entries(frame.list, FighterWingSpecAPI::class.java)
                .mapNotNull { entry ->
                    val item = entry.component as? UIComponentAPI ?: return@mapNotNull null
                    // Entries whose component is not a UIComponentAPI, or whose spec is null, are
                    // dropped, so an index in rows can differ from the entry's position in the
                    // list.
                    val spec = entry.spec as FighterWingSpecAPI? ?: return@mapNotNull null
                    WingRow(item, spec)
                }
        // Runs before the empty check, so the attach dump is written even when rows.size is 0.
        PickerDiagnostics.dumpItemTheme(frame, "wing", "attach", rows.size)
        // A list with no parent is not mounted, and no port or overlay is created for it.
        if (rows.isEmpty() || frame.list.parent == null) return
        val window = GameWindowLayout.resolve(Global.getSettings())
        val responsive = ResponsiveMetrics.forScreen(window.width, window.height)
        // The membership snapshot is taken once per contribute call and shared by groupedCount and
        // every badge pass. Badges therefore show the groups as they stood at this call.
        val groups = ItemGroupBadge.snapshot(ItemGroupKind.WING)
        // Used only by the diagnostics below. For example, with 3 rows of which 1 belongs to any
        // group, the count is 1.
        val groupedCount = rows.count { row -> ItemGroupBadge.memberships(row.spec.id, groups).isNotEmpty() }
        // Flattens the list, the state and each row's component and spec. For example, 3 rows give
        // 2 + 6 = 8 elements.
        val contentState = listOf(frame.list, state) + rows.flatMap { row -> listOf(row.item, row.spec) }
        // The render inputs pair each spec id with its baseValue. This is alongside the scale, the
        // group snapshot and the tier editing flag.
        page.viewportPort(
            "picker.wing.rows",
            frame.list,
            PickerPageAssembly.ContentInputs(
                contentState,
                listOf(responsive.scale, groups, ValueBordersIntegration.editAvailable, rows.map { row -> listOf(row.spec.id, row.spec.baseValue) }),
            ),
        ) {
            val context = this
            val qualified = context::acceptsInput
            // Set inside the attach callback and asserted at the end, so the builder fails loudly
            // if that callback never ran.
            var overlayRef: PickerOverlay? = null
            // Limits the render-time theme dump to the first frame that has at least one visible
            // row, once per builder run.
            var renderThemeDumped = false
            val overlay = attachOverlay(
                context.surface,
                context.budget.width,
                context.budget.height,
                qualified,
                context::isContentActive,
            ) { plugin ->
                overlayRef = plugin
                // Rows drawn by the last render pass; the badge layer reuses them.
                var visibleForRender: List<WingRow> = emptyList()
                // A refresh request from the overlay is forwarded as an enhanced filter change on
                // this dialog.
                plugin.requestRefresh = { NativePicker.requestEnhancedFiltersChanged(frame.dialog) }
                // The scope is brought to the foreground at once. Its lambda is evaluated whenever
                // the scope's activity is checked, not only here.
                val inputScope =
                    plugin.inputSession.scope(InputScope.HOVER, {
                        // Hover input is active only when neither search field is focused, the
                        // native dialog is mounted and no modal blocks the overlay panel.
                        !state.input.searchFocused &&
                            !state.sourceBrowse.editor.searchFocused &&
                            NativeModalGuard.isMounted(frame.dialog) &&
                            !DetailInputOwnership.blockedByModal(plugin.panel)
                    }).also { plugin.inputSession.foreground(it) }
                // When tier editing is unavailable there is no control. AdjustValueBorderTier
                // commands then resolve to false.
                val tierBehavior = if (ValueBordersIntegration.editAvailable) {
                    // Each tier item's rowKey is the row's index within the filtered rows, written
                    // as a string.
                    ValueBorderTierControl(
                        plugin = plugin,
                        frame = frame,
                        state = state,
                        kind = ValueBorderKind.WING,
                        items = rows.mapIndexed { index, row ->
                            ValueBorderTierControl.Item(
                                component = row.item,
                                id = row.spec.id,
                                price = row.spec.baseValue,
                                token = index.toString(),
                            )
                        },
                        scope = inputScope,
                    )
                } else {
                    null
                }
                // Only a created tier control is installed on the overlay.
                tierBehavior?.let(plugin::install)
                // Each branch yields a Boolean. Unrecognized commands yield false.
                plugin.commandHandler = { command ->
                    when (command) {
                        is UiCommand.AdjustValueBorderTier ->
                            tierBehavior?.execute(command) ?: false
                        is UiCommand.ToggleItemGroup ->
                            ItemGroups.toggle(command.kind, command.group, command.itemId)
                        is UiCommand.ToggleWingFavorite ->
                            FavoriteWeapons.setWingFavorite(
                                command.wingId,
                                !FavoriteWeapons.isWingFavorite(command.wingId),
                            )
                        else -> false
                    }
                }
                // An invocation counts only over a visible row inside the list's bounds; the
                // command toggles the invoked group for that row.
                plugin.inputSession.registerCategory(
                    category = ActionCategory.GROUP,
                    scope = inputScope,
                    allowed = { _, invocation ->
                        // Visibility is computed against frame.list here, while the render and
                        // click passes use the overlay panel.
                        contains(frame.list, invocation.x, invocation.y) &&
                            visibleRows(rows, frame.list).any { contains(it.item, invocation.x, invocation.y) }
                    },
                    command = { identity, invocation ->
                        val row = visibleRows(rows, frame.list).first { contains(it.item, invocation.x, invocation.y) }
                        // checkNotNull throws if the invoked identity carries no group.
                        UiCommand.ToggleItemGroup(
                            ItemGroupKind.WING,
                            checkNotNull(identity.group),
                            row.spec.id,
                        )
                    },
                )
                // Rebuilds visibleForRender every frame. The badge pass at 10 relies on this pass
                // having run first for fresh rows.
                plugin.render(0) { alpha ->
                    var lastVisibleCount = -1
                    // lastVisibleCount stays -1 in the details if the details are read before the
                    // scan block has run.
                    visibleForRender = UiPerformance.measure(
                        owner = frame.dialog,
                        panel = "wing",
                        operation = UiPerformance.Operation.VISIBLE_ROW_SCAN,
                        context = {
                            mapOf("rows" to rows.size, "visibleRows" to lastVisibleCount)
                        },
                    ) {
                        // The scan is clipped to the overlay panel rather than to frame.list.
                        visibleRows(rows, panel).also {
                            lastVisibleCount = it.size
                        }
                    }
                    // The flag is set before dumping, so the dump never repeats even if later
                    // frames show different counts.
                    if (!renderThemeDumped && visibleForRender.isNotEmpty()) {
                        renderThemeDumped = true
                        PickerDiagnostics.dumpItemTheme(
                            frame, "wing", "render", rows.size, visibleForRender.size, alpha,
                        )
                    }
                    // The semantic color is looked up once per frame, not once per row.
                    val favoriteColor = UiPalette.semantic(SemanticColorRole.FAVORITE)
                    visibleForRender.forEach { row ->
                        NativeItemStyle.render(
                            row.item,
                            panel,
                            alpha,
                            contains(row.item, mouseX, mouseY),
                        )
                        // Favorites are read from state.favoriteWingIds here. The toggle command,
                        // by contrast, reads FavoriteWeapons directly.
                        val favorite = row.spec.id in state.favoriteWingIds
                        if (favorite) {
                            // The highlight scales with the responsive scale and varies with
                            // hover, matching the hover flag passed to the native style.
                            FavoriteItemHighlight.render(
                                item = row.item,
                                viewport = panel,
                                color = favoriteColor,
                                alpha = alpha,
                                hovered = contains(row.item, mouseX, mouseY),
                                scale = responsive.scale,
                            )
                        }
                    }
                }
                // Clips badges to the overlay panel's bounds, which are rebuilt each frame from
                // the panel's current position and size.
                plugin.render(10) { alpha ->
                    val clip = LayoutRect(
                        panel.left,
                        panel.bottom,
                        panel.width,
                        panel.height,
                    )
                    // Memberships are looked up per row each frame from the snapshot taken at
                    // contribute time.
                    visibleForRender.forEach { row ->
                        ItemGroupBadge.render(
                            row = LayoutRect(row.item.left, row.item.bottom, row.item.width, row.item.height),
                            viewport = clip,
                            digits = ItemGroupBadge.memberships(row.spec.id, groups),
                            scale = responsive.scale,
                            alpha = alpha,
                        )
                    }
                }
                // Only a left-button press with shift held is considered. Other events return null
                // and produce no command.
                plugin.input(20) { event ->
                    if (event.isLMBDownEvent && event.isShiftDown) {
                        // Visible rows are recomputed from the panel at click time instead of
                        // reusing visibleForRender.
                        visibleRows(rows, panel)
                            .firstOrNull { contains(it.item, event.x, event.y) }
                            ?.let { row -> UiCommand.ToggleWingFavorite(row.spec.id) }
                    } else {
                        null
                    }
                }
            }
            // Pins the overlay to the surface's top-left corner.
            overlay.position.inTL(0f, 0f)

            // The diagnostic reports whether the port currently qualifies for input, along with
            // how many rows have groups.
            if (RefitSettings.dumpUiDiagnostics) {
                val sessionId = RFDebugLog.lifecycle(frame.dialog, "wing")
                RFDebugLog.diagnostic(
                    feature = "item_group_badge",
                    panel = "wing",
                    lifecycle = sessionId,
                    target = "result_item",
                    phase = "attach",
                    status = "success",
                    fields =
                        mapOf(
                            "assembly" to "shared-ui-tree",
                            "portKey" to "picker.wing.rows",
                            "inputOwner" to "page-port",
                            "qualified" to qualified(),
                            "pauseOwner" to "content-lease",
                            "groupedRows" to groupedCount,
                            "itemCount" to rows.size,
                            "placement" to "row_top_right",
                            "viewportClipped" to true,
                        ),
                )
            }
            // The diagnostic records the scaled favorite marker geometry. The outline width is
            // never below 1.
            if (RefitSettings.dumpUiDiagnostics) {
                val sessionId = RFDebugLog.lifecycle(frame.dialog, "wing")
                RFDebugLog.diagnostic(
                    "wing_favorite_marker",
                    "wing",
                    sessionId,
                    "result_item",
                    "attach",
                    "success",
                    null,
                    fields =
                        linkedMapOf(
                            "style" to "left_edge_centered_rail",
                            "favoriteCount" to state.favoriteWingIds.size,
                            "itemCount" to rows.size,
                            "markInset" to LayoutDefinitions.pickerFavoriteMarkInset * responsive.scale,
                            "markWidth" to LayoutDefinitions.pickerFavoriteMarkWidth * responsive.scale,
                            "markHeightRatio" to LayoutDefinitions.pickerFavoriteMarkHeightRatio,
                            "outlineWidth" to responsive.scale.coerceAtLeast(1f),
                            "outlineAlpha" to LayoutDefinitions.pickerFavoriteMarkOutlineAlpha,
                            "rowTintAlpha" to LayoutDefinitions.pickerFavoriteRowTintAlpha,
                            "rowHoverTintAlpha" to LayoutDefinitions.pickerFavoriteRowHoverTintAlpha,
                            "rowEdgeAlpha" to LayoutDefinitions.pickerFavoriteRowEdgeAlpha,
                            "interaction" to "shift_left_click_row",
                            "overlay" to listOf(
                                overlay.left,
                                overlay.bottom,
                                overlay.width,
                                overlay.height,
                            ),
                        ),
                )
            }
            // As the builder's last expression, this value is its result. It throws
            // IllegalStateException if the overlay callback never assigned the reference.
            checkNotNull(overlayRef)
        }
    }

    /**
     * Delegates the viewport culling to VisibleRowWindow and uses each row's component as the item
     * to test.
     */
    private fun visibleRows(
        rows: List<WingRow>,
        viewport: UIComponentAPI,
    ): List<WingRow> = VisibleRowWindow.visible(rows, viewport) { it.item }

    /**
     * Pairs a row's UI component with the wing spec it displays, so ids and bounds come from one
     * value.
     */
    private data class WingRow(
        val item: UIComponentAPI,
        val spec: FighterWingSpecAPI,
    )
}
