/*
 * Lays out the fighter-wing picker page. It measures metrics, result geometry, a
 * search-and-buttons toolbar, the filter sections and an overall plan, then registers ports on a
 * PickerPageAssembly whose callbacks publish the real controls when the assembly runs them. All
 * publishing goes through local closures that share mutable state: the current control host panel,
 * its origin and its qualification providers. Each port callback sets this state before publishing
 * and resets host and origin in a finally block. The toolbar's clear button reads the reset action
 * that the editor port stores on the session.
 */
package calvavo.features.picker

import com.fs.starfarer.api.loading.WingRole
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI

import calvavo.api.ui.UiContentLease
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.ui.PickerDiagnostics
import calvavo.game.ui.NativeControls
import calvavo.game.ui.left
import calvavo.game.ui.top
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.persistence.ItemGroupKind
import calvavo.search.Availability
import calvavo.search.FilterOptions
import calvavo.search.FilterSelection
import calvavo.search.WingRoleOptions
import calvavo.sources.ModSource
import calvavo.sources.SourceChoices
import calvavo.ui.controls.FilterGroupControl
import calvavo.ui.controls.FilterGroupHeading
import calvavo.ui.controls.FilterRow
import calvavo.ui.controls.HeadingWidget
import calvavo.ui.controls.ItemGroupControl
import calvavo.ui.controls.PanelLayout
import calvavo.ui.controls.SearchControl
import calvavo.ui.controls.SimpleWidget
import calvavo.ui.controls.SourceTreeWidget
import calvavo.ui.controls.Widget
import calvavo.ui.layout.buttonGridGeometry
import calvavo.ui.layout.LayoutConstraints
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.LayoutInsets
import calvavo.ui.layout.LayoutNode
import calvavo.ui.layout.LayoutStyle
import calvavo.ui.layout.MeasuredCompositeNode
import calvavo.ui.layout.MeasuredGridNode
import calvavo.ui.layout.OptionalRail
import calvavo.ui.layout.PickerChromeLayout
import calvavo.ui.layout.PickerControlRow
import calvavo.ui.layout.PickerFilterSectionLayout
import calvavo.ui.layout.PickerKind
import calvavo.ui.layout.PickerLayoutPlan
import calvavo.ui.layout.PickerLayoutSpecs
import calvavo.ui.layout.PickerResultRhythm
import calvavo.ui.layout.PickerSlot
import calvavo.ui.layout.PickerToolbarLayout
import calvavo.ui.layout.ResultWidthProfile
import calvavo.ui.layout.SidebarLayout
import calvavo.ui.layout.SourceBrowserLayout
import calvavo.ui.style.DamageIcons
import calvavo.ui.style.SemanticColorRole
import calvavo.ui.style.Typography
import calvavo.ui.style.UiColorStyle
import calvavo.ui.style.UiPalette
import kotlin.math.max

/**
 * Holds no fields; all per-page state lives in locals of prepare and in the closures it hands to
 * the page assembly.
 */
internal object WingPickerLayout {
    /**
     * Measures everything from the frame's mounted viewport and returns an arrangement whose
     * attach callback wires results into the assembled page. It throws if the frame has no
     * viewport, if the measured geometry fails requireUsable, or if a required rail or fixed
     * measurement is missing. matches drives the header count and, when zero, decides whether the
     * empty-explanation port exists.
     */
    internal fun prepare(
        frame: NativePicker.Frame,
        state: WingState,
        sources: List<ModSource>,
        matches: Int,
        emptyExplanation: String = ""
    ): PickerPageArrangement {
        val host = frame.dialog
        // Controls are published into whichever port panel is currently being filled;
        // these track that panel, its origin in host coordinates and its qualification state.
        var controlHost: UIPanelAPI = host
        // Qualification and content-active providers handed to every FilterRow built while a port
        // is being filled; outside any port they answer true.
        var controlQualification: () -> Boolean = { true }
        var controlContentActive: () -> Boolean = { true }
        // Origin of the port currently being filled, in host coordinates; hostX and hostY subtract
        // it so controls land relative to that port.
        var controlOriginX = 0f
        var controlOriginY = 0f
        // Offsets of the inner frame inside the dialog; the y term subtracts in the opposite order
        // because it is measured down from the top edge.
        val hostOriginX = frame.inner.left - frame.dialog.left
        val hostOriginY = frame.dialog.top - frame.inner.top
        val picker = frame.dialog

        // The wing preset decides rail side and visibility, whether source is a toolbar toggle,
        // whether damage and range share a section, group columns and headings, and whether
        // filters sit above the results.
        val layout = PickerLayoutSpecs.resolve(
            PickerKind.WING, LayoutDefinitions.activeLayoutPreset
        )
        val viewport = requireNotNull(frame.viewport) {
            "Native picker has no mounted viewport"
        }
        // Every spacing value below comes from this one measurement at the preset's rail size, so
        // toolbar, sections and plan share the same rhythm.
        val rootMeasure = viewport.measure(layout.railSize)
        val preparationMetrics = rootMeasure.metrics
        val rows = preparationMetrics.rowHeight
        val gap = preparationMetrics.gutter
        val inset = preparationMetrics.padding
        val heading = LayoutDefinitions.sectionHeadingHeight
        val sectionGap = preparationMetrics.contentGap
        val headingOffset = preparationMetrics.sectionHeadingOffset(heading, LayoutDefinitions.headingContentGap)
        val buttonGap = preparationMetrics.buttonGap
        val requestedSideWidth = rootMeasure.sidebarWidth
        // Follows the fighter two-column setting unless the preset forces a single column; the
        // geometry may still grant fewer.
        val requestedColumns = PickerChromeLayout.resolveColumns(
            RefitSettings.fighterTwoColumnDisplay,
            layout.forceSingleColumn
        )

        // Converts inner-frame x into the current host's coordinates. Example: inner frame 20
        // right of the dialog (hostOriginX = 20), toolbar port at host x = 60, a cell at x = 40
        // maps to 40 + 20 - 60 = 0, the port's left edge. With no port active the origin is 0 and
        // the value is only shifted into dialog coordinates.
        fun hostX(x: Float): Float = x + hostOriginX - controlOriginX

        fun hostY(y: Float): Float = y + hostOriginY - controlOriginY

        // Builds a paragraph overlay one heading high in whatever controlHost is current and
        // places it through hostX/hostY. It must run while the intended port's origin is set, or
        // it lands relative to the dialog.
        fun label(text: String, x: Float, y: Float, width: Float): CustomPanelAPI =
            controlHost.attachOverlay(width, heading) {
                val content = createUIElement(width, heading, false)
                NativeControls.paragraph(content!!, text)
                addUIElement(content).inTL(0f, 0f)
            }.also { it.position.inTL(hostX(x), hostY(y)) }

        // Width of an action button derived from its label measured in the filter font, the row
        // height and the reserved label padding.
        fun measuredButtonWidth(text: String): Float = PickerChromeLayout.actionButtonWidth(
            Typography.measure(text, "filter"),
            rows,
            LayoutDefinitions.buttonLabelReservedWidth
        )

        // The ALTSTYLE result profile uses its own wing scale; every other profile uses the
        // general item scale.
        val widthRatio = if (layout.resultWidthProfile == ResultWidthProfile.ALTSTYLE)
            LayoutDefinitions.altStyleWingResultWidthScale
        else
            LayoutDefinitions.resultItemWidthScale
        // Takes the native list width only when it reports more than 1, otherwise frame.listWidth
        // (for example when the native list reads 0). The width is then scaled and never drops
        // below the minimum column width.
        val columnWidth = ((NativePicker.nativeListWidth(picker).takeIf { it > 1f } ?: frame.listWidth) * widthRatio)
            .coerceAtLeast(LayoutDefinitions.resultColumnMinWidth)
        // The chrome may use no more than the smaller of the root constraint and the content
        // budget left by the viewport, frame and list widths.
        val chromeLimit = minOf(
            rootMeasure.constraints.maxWidth,
            SidebarLayout.pickerContentBudget(viewport.width, frame.width, frame.listWidth)
        )
        // Each button asks for the larger of two row heights and its label width plus reserved
        // padding. With rows = 24 a short label still takes 48. The source label counts only when
        // the preset shows it as a toggle.
        val toolbarButtonsWidth = listOfNotNull(
            I18n.text("groups.button"),
            I18n.text("filters.clear"),
            I18n.text("source.title").takeIf { layout.sourceIsToggle }
        ).sumOf {
            maxOf(rows * 2f, Typography.measure(it, "filter") + LayoutDefinitions.buttonLabelReservedWidth).toDouble()
        }.toFloat()
        // Adds one gap between each neighbouring pair: three gaps for search plus three buttons
        // with the source toggle, two for search plus two buttons without.
        val toolbarPreferredWidth = SearchControl.preferredWidth(rows, preparationMetrics) + toolbarButtonsWidth +
                buttonGap * (if (layout.sourceIsToggle) 3 else 2)
        // Fits result columns and the optional rail within chromeLimit while keeping the minimum
        // results width. The rail counts only when the preset shows it for the current
        // source-panel state, and the toolbar's preferred width also enters the measurement.
        val geometry = PickerChromeLayout.measureWithMinimumResults(
            columnWidth,
            requestedColumns,
            gap,
            OptionalRail(
                layout.railSide,
                layout.railVisible(state.sourcePanelOpen),
                requestedSideWidth
            ),
            LayoutConstraints(maxWidth = chromeLimit),
            toolbarPreferredWidth
        )
        // Stops here, before any control or port exists, when the measured geometry cannot be
        // used.
        PickerChromeLayout.requireUsable(geometry)
        val sideWidth = geometry.railWidth ?: requestedSideWidth
        // May be fewer than requestedColumns when the budget cannot fit them; it is carried into
        // the returned arrangement.
        val actualColumns = geometry.columns
        val resultsWidth = geometry.resultsWidth

        // Visible source-tree rows for the current state under the wing source key; a node counts
        // as open unless the saved tree state marks it collapsed.
        val sourceRows = SourceChoices.visibleRows(
            state,
            sources,
            "wings:modSources",
            SourceRowExpandedCheck
        )
        // Minimum source-browser height from tree row height, gap and bottom padding; the source
        // section adds its heading offset on top.
        val sourceHeight = SourceBrowserLayout.minimumPickerHeight(
            LayoutDefinitions.sourceTreeRowHeight,
            buttonGap,
            LayoutDefinitions.sourceTreeBottomPadding
        )

        // Each label is fetched once so the widths measured here match the text the buttons later
        // render.
        val source = I18n.text("source.title")
        val clearFilters = I18n.text("filters.clear")
        val groups = I18n.text("groups.button")
        val sourceWidth = measuredButtonWidth(source)
        val clearWidth = measuredButtonWidth(clearFilters)
        val groupWidth = measuredButtonWidth(groups)

        // Only the search row is given a height, one row tall; the toolbar measures against the
        // geometry and the frame's filter left and header height.
        val toolbar = PickerToolbarLayout.measure(
            layout,
            geometry,
            frame.filterLeft,
            frame.headerHeight,
            mapOf(PickerSlot.SEARCH_ROW to rows)
        )
        val toolbarRow = toolbar.row(PickerSlot.SEARCH_ROW)
        // Cells come back in the order added: search at index 0, then the optional source toggle,
        // groups, and clear. publishToolbar's cellIndex and the toolbar port bounds both rely on
        // this order. Search grows and shrinks to take whatever the fixed-width buttons leave.
        val toolbarCells = PickerControlRow.measure(
            toolbarRow,
            gap = buttonGap,
            cells = buildList {
                add(PickerControlRow.Cell("search", grow = 1f))
                if (layout.sourceIsToggle) add(
                    PickerControlRow.Cell(
                        "source", preferredWidth = sourceWidth,
                        minWidth = sourceWidth
                    )
                )
                add(
                    PickerControlRow.Cell(
                        "itemGroups", preferredWidth = groupWidth,
                        minWidth = groupWidth
                    )
                )
                add(
                    PickerControlRow.Cell(
                        "clear", preferredWidth = clearWidth,
                        minWidth = clearWidth
                    )
                )
            }
        )

        val searchBounds = toolbarCells[0]
        PickerDiagnostics.dumpToolbar(
            frame, layout.toolbarScope, geometry, toolbar, layout.toolbarRows
        )
        // One session per picker carries the panel reset from the editor to the clear button and
        // is also handed to the source browser.
        val session = PickerIntegration.session(picker)

        // Builds the search row in the current host at the search cell and a SearchControl inside
        // it. The control's option providers come from the row's tree qualification, while the row
        // itself uses the port's providers.
        fun publishEditor(): Pair<FilterRow, SearchControl> {
            val search = FilterRow(
                controlHost, searchBounds.width, rows, picker,
                requestRefresh = { NativePicker.requestEnhancedFiltersChanged(picker) },
                canInteract = controlQualification,
                contentActive = controlContentActive
            )
            search.panel.position.inTL(hostX(searchBounds.x), hostY(searchBounds.y))
            val searchControl = SearchControl(
                search.panel, searchBounds.width, rows, state.input,
                reset = {
                    PickerIntegration.clearFilters(picker)
                },
                popupHost = host,
                focusPeers = listOf(state.sourceBrowse.editor),
                metrics = preparationMetrics,
                canInteract = search::treeQualified,
                contentActive = search::treeContentActive,
                changed = {
                    PickerIntegration.requestResultsUpdate(picker, state)
                }
            )
            // The search control fills its row from the row's own origin, so only the row needs
            // port-relative placement.
            searchControl.panel.position.inTL(0f, 0f)
            val publishedReset = searchControl.resetAction
            // Publishes the reset action on the session. When the row releases it, the session
            // entry is cleared only if it is still this exact instance, so a reset published by a
            // newer editor survives an older row's teardown.
            session.panelReset = publishedReset
            search.retainResource("picker-panel-reset") {
                if (session.panelReset === publishedReset) session.panelReset = null
            }
            return search to searchControl
        }

        // Mounts the action buttons into cells from index 1 in the toolbarCells order; cellIndex
        // skips no cell because the source cell exists only when the toggle does. It returns one
        // lease grouping every mounted row.
        fun publishToolbar(): UiContentLease {
            val controls = mutableListOf<FilterRow>()
            var cellIndex = 1
            if (layout.sourceIsToggle) {
                val sourceCell = toolbarCells[cellIndex++]
                FilterRow(
                    controlHost, sourceCell.width, rows, picker,
                    requestRefresh = { PickerIntegration.requestPresentationRefresh(picker) },
                    canInteract = controlQualification,
                    contentActive = controlContentActive
                ).also { sourceToggleRow ->
                    controls += sourceToggleRow
                    sourceToggleRow.panel.position.inTL(hostX(sourceCell.x), hostY(sourceCell.y))
                    // The enabled state is read live through enabledProvider, and a click flips
                    // sourcePanelOpen, so the button tracks flips made after it is built.
                    sourceToggleRow.renderButton(
                        LayoutRect(0f, 0f, sourceCell.width, rows),
                        FilterRow.ButtonSpec(
                            text = source,
                            selected = state.sourcePanelOpen,
                            selectedState = { state.sourcePanelOpen }
                        )
                    ) {
                        state.sourcePanelOpen = !state.sourcePanelOpen
                    }
                }
            }
            val groupCell = toolbarCells[cellIndex++]
            ItemGroupControl.mount(
                controlHost,
                frame.dialog,
                picker,
                ItemGroupKind.WING,
                state,
                groupCell.width,
                rows,
                canInteract = controlQualification,
                contentActive = controlContentActive,
                changed = { NativePicker.requestEnhancedFiltersChanged(picker) }
            ).also { itemGroupPanel ->
                controls += itemGroupPanel
                itemGroupPanel.panel.position.inTL(hostX(groupCell.x), hostY(groupCell.y))
            }
            // Clear is always the last cell, so cellIndex is not advanced past it.
            val clearCell = toolbarCells[cellIndex]
            FilterRow(
                controlHost, clearCell.width, rows, picker,
                requestRefresh = { NativePicker.requestEnhancedFiltersChanged(picker) },
                canInteract = controlQualification,
                contentActive = controlContentActive
            ).also { clearFiltersRow ->
                controls += clearFiltersRow
                clearFiltersRow.panel.position.inTL(hostX(clearCell.x), hostY(clearCell.y))
                // checkNotNull throws IllegalStateException unless publishEditor has already
                // stored a reset on the session.
                clearFiltersRow.renderActionButton(
                    LayoutRect(0f, 0f, clearCell.width, rows),
                    FilterRow.ButtonSpec(
                        text = clearFilters,
                        tooltip = I18n.text("filters.clearTooltip")
                    ),
                    checkNotNull(session.panelReset)
                )
            }
            return UiContentLease.group(rows, controls)
        }

        // Body content starts below the measured toolbar, following the result rhythm for these
        // metrics.
        val bodyTop = PickerResultRhythm.bodyTop(toolbar, preparationMetrics)
        val panelInsets = LayoutInsets(0f, 0f, 0f, inset)
        // filters becomes the rail panel and fixedFilters the strip above results. Both use the
        // same sidebar gap and insets.
        val filters = PanelLayout(preparationMetrics.sidebarGap, panelInsets)
        val fixedFilters = PanelLayout(preparationMetrics.sidebarGap, panelInsets)
        // Insertion-ordered maps. groupedFilterNodes lets render lambdas recover their cell
        // rectangles at the width they are finally given.
        val contentByFilterSlot = linkedMapOf<PickerSlot, Widget>()
        val groupedFilterNodes = linkedMapOf<PickerSlot, MeasuredGridNode>()

        // Wraps a section's node by slot. Damage, when not combined with range, becomes an icon
        // grid; slots with a known button count become button grids; everything else is used as
        // given. The wrapper is stored as a SimpleWidget under the slot, replacing any earlier
        // widget for it.
        fun section(
            slot: PickerSlot,
            node: LayoutNode,
            render: (FilterRow, LayoutRect) -> Unit
        ) {
            // Three availability options, one button per wing role plus "All", and manned and
            // unmanned. Null means the slot is not a fixed button grid.
            val expectedChildren = when (slot) {
                PickerSlot.AVAILABILITY -> 3
                PickerSlot.WING_TYPE -> WingRoleOptions.labels.size + 1
                PickerSlot.MANNING -> 2
                else -> null
            }
            // Damage icons are laid out for the proposed width, with at least the preset group's
            // columns or the default damage column count.
            val measuredNode: LayoutNode = if (slot == PickerSlot.DAMAGE_TYPE && !layout.combines(
                    PickerSlot.DAMAGE_TYPE, PickerSlot.RANGE
                )
            ) {
                MeasuredGridNode(
                    node.id,
                    PickerFilterSectionLayout.headingOffset(
                        layout, slot, preparationMetrics, headingOffset
                    )
                ) { proposedWidth ->
                    DamageIcons.buildGrid(
                        preparationMetrics,
                        proposedWidth,
                        columns = layout.group(slot)?.columns
                            ?: LayoutDefinitions.damageGridColumns
                    )
                }.also { measured ->
                    groupedFilterNodes[slot] = measured
                }
            } else if (expectedChildren != null) {
                // Columns default to 3 for wing roles and to the child count elsewhere. With no
                // preset columns, manning therefore lays out as a single row of 2.
                expectedChildren.let { size ->
                    MeasuredGridNode(
                        node.id,
                        PickerFilterSectionLayout.headingOffset(
                            layout, slot, preparationMetrics, headingOffset
                        )
                    ) { proposedWidth ->
                        preparationMetrics.buttonGridGeometry(
                            node.id,
                            size,
                            layout.group(slot)?.columns
                                ?: if (slot == PickerSlot.WING_TYPE) 3 else size
                        )
                    }.also { measured ->
                        groupedFilterNodes[slot] = measured
                    }
                }
            } else {
                node
            }
            // The source tree gets null render-retention inputs. Every other slot passes color
            // style, locale, filter font and metrics.
            contentByFilterSlot[slot] = SimpleWidget(
                measuredNode,
                layout.group(slot)?.dividerBefore ?: false,
                contentInputs = if (slot == PickerSlot.MOD_SOURCE) null else {
                    listOf(
                        RefitSettings.colorStyle,
                        I18n.locale,
                        Typography.font("filter"),
                        preparationMetrics
                    )
                }
            ) { s, n -> render(s, n.rect) }
        }

        // The preset group's heading flag wins; a slot with no group falls back to the metrics'
        // default. When shown, the heading takes a band one heading high at the top of the section
        // rect.
        fun heading(slot: PickerSlot, s: FilterRow, r: LayoutRect, text: String) {
            if (!(layout.group(slot)?.heading ?: preparationMetrics.sectionHeadingsVisible)) return
            FilterGroupHeading.mount(s.panel, LayoutRect(r.x, r.y, r.width, heading), text, true)
        }

        fun filterHeadingOffset(slot: PickerSlot): Float =
            PickerFilterSectionLayout.headingOffset(layout, slot, preparationMetrics, headingOffset)

        contentByFilterSlot[PickerSlot.FILTER_TITLE] =
            HeadingWidget("filter.title", I18n.text("filters.wingSidebarTitle"))
        // Read once, from the frame's filters as they are at preparation.
        val availabilityEnabled = NativePicker.availabilityEnabled(frame.filters)
        // Color diagnostics are dumped only under the vanilla style with UI diagnostics enabled.
        if (RefitSettings.colorStyle == UiColorStyle.VANILLA && RefitSettings.dumpUiDiagnostics) {
            PickerDiagnostics.filterColors(
                frame.filters,
                listOf(
                    SemanticColorRole.WEAPON_BALLISTIC,
                    SemanticColorRole.WEAPON_ENERGY,
                    SemanticColorRole.WEAPON_MISSILE,
                    SemanticColorRole.AVAILABILITY_OWNED,
                    SemanticColorRole.AVAILABILITY_LEGAL,
                    SemanticColorRole.AVAILABILITY_ILLEGAL
                ).map(UiPalette::semantic)
            )
        }
        // The index of each option here is the index passed to availabilityAllowed, pairing each
        // option with the same-index enabled flag.
        val availabilityOptions = listOf(
            Availability.INVENTORY to (I18n.text("availability.owned") to
                    UiPalette.semantic(SemanticColorRole.AVAILABILITY_OWNED)),
            Availability.PUBLIC_MARKET to (I18n.text("availability.legal") to
                    UiPalette.semantic(SemanticColorRole.AVAILABILITY_LEGAL)),
            Availability.BLACK_MARKET to (I18n.text("availability.illegal") to
                    UiPalette.semantic(SemanticColorRole.AVAILABILITY_ILLEGAL))
        )

        // Prefers the session's live frame and falls back to the frame this page was prepared
        // from.
        fun currentFilters() = session.frame?.filters ?: frame.filters

        // Before the session has a live frame, the flags read at preparation time are used.
        fun availabilityAllowed(index: Int): Boolean =
            if (session.frame == null) availabilityEnabled.getOrElse(index) { true }
            else NativePicker.availabilityEnabled(currentFilters()).getOrElse(index) { true }

        // The node is one button row below the slot's heading offset, later replaced by its
        // measured grid.
        section(
            PickerSlot.AVAILABILITY,
            LayoutNode("availability", filterHeadingOffset(PickerSlot.AVAILABILITY) + rows)
        ) { s, r ->
            heading(PickerSlot.AVAILABILITY, s, r, I18n.text("picker.availability"))
            // The selection is read at render time. A button shows selected when its option is the
            // chosen one (or all are chosen and it is allowed), and clicks on disallowed options do
            // nothing; a click toggles the choice and pushes it to the native checkboxes.
            FilterGroupControl.render(
                s,
                groupedFilterNodes[PickerSlot.AVAILABILITY]?.placedCells(r.x, r.y).orEmpty(),
                availabilityOptions.mapIndexed { index, (kind, labelAndColor) ->
                    FilterRow.ButtonSpec(
                        labelAndColor.first,
                        state.availabilitySelected(kind, availabilityAllowed(index)),
                        color = labelAndColor.second
                    )
                },
                { availabilityOptions.map { state.availabilitySelected(it.first) } }
            ) { index ->
                if (availabilityAllowed(index)) {
                    state.toggleAvailability(availabilityOptions[index].first)
                    NativePicker.setAvailability(currentFilters(), state.availability)
                }
            }
        }
        val wingRoles = WingRoleOptions.labels
        if (LayoutDefinitions.wingRoleSectionVisible) section(
            PickerSlot.WING_TYPE,
            LayoutNode("wingRole", 0f)
        ) { s, r ->
            val roles = listOf<WingRole?>(null) + wingRoles.keys
            val labels = listOf(I18n.text("picker.all")) + wingRoles.values.map { I18n.text(it) }
            heading(PickerSlot.WING_TYPE, s, r, I18n.text("picker.wingRole"))
            FilterGroupControl.render(
                s,
                groupedFilterNodes[PickerSlot.WING_TYPE]?.placedCells(r.x, r.y).orEmpty(),
                labels.mapIndexed { index, label -> FilterRow.ButtonSpec(label, roles[index] == state.wingRole) },
                { roles.map { it == state.wingRole } }
            ) { index -> state.wingRole = roles[index] }
        }
        // Order is kinetic, HE, energy, frag. The same index picks the label from
        // FilterOptions.damage and the icon and fallback from DamageIcons, so these lists must
        // stay in step.
        val damage = listOf(
            state.kineticDamage, state.heDamage, state.energyDamage, state.fragDamage
        )
        val damageTexts = FilterOptions.damage.map { I18n.text(it.second) }
        val combinedDamageRange = layout.combines(PickerSlot.DAMAGE_TYPE, PickerSlot.RANGE)

        // cells must hold a rect for every damage flag, because each spec reads
        // cells[index].height for its icon.
        fun renderDamage(s: FilterRow, cells: List<LayoutRect>) {
            val specs = damage.mapIndexed { index, flag ->
                FilterRow.ButtonSpec(
                    text = damageTexts[index],
                    selected = flag.isEnabled,
                    tooltip = I18n.text("damage.selectTooltip"),
                    iconPath = DamageIcons.path(index, preparationMetrics),
                    iconSize = cells[index].height,
                    iconOnly = DamageIcons.enabled(preparationMetrics),
                    iconFallbackText = DamageIcons.fallback(index),
                    selectedState = { flag.isEnabled }
                )
            }
            FilterGroupControl.render(s, cells, specs, { damage.map { it.isEnabled } }) { index ->
                FilterSelection.select(damage, damage[index])
            }
        }

        // A standalone damage section exists only when the preset does not merge damage into the
        // range row.
        if (LayoutDefinitions.wingDamageSectionVisible && !combinedDamageRange) {
            section(
                PickerSlot.DAMAGE_TYPE,
                LayoutNode("damage", 0f)
            ) { s, r ->
                heading(PickerSlot.DAMAGE_TYPE, s, r, I18n.text("filters.damageTypes"))
                renderDamage(s, groupedFilterNodes[PickerSlot.DAMAGE_TYPE]?.placedCells(r.x, r.y).orEmpty())
            }
        }
        // One row of manned and unmanned buttons below the heading offset. Selection goes through
        // the same FilterSelection rule as the other groups.
        if (LayoutDefinitions.wingMannedSectionVisible) section(
            PickerSlot.MANNING,
            LayoutNode("manned", filterHeadingOffset(PickerSlot.MANNING) + rows)
        ) { s, r ->
            val manning = listOf(state.manned, state.unmanned)
            heading(PickerSlot.MANNING, s, r, I18n.text("picker.manning"))
            FilterGroupControl.render(
                s,
                groupedFilterNodes[PickerSlot.MANNING]?.placedCells(r.x, r.y).orEmpty(),
                listOf(
                    FilterRow.ButtonSpec(I18n.text("picker.manned"), manning[0].isEnabled),
                    FilterRow.ButtonSpec(I18n.text("picker.unmanned"), manning[1].isEnabled)
                ),
                { manning.map { it.isEnabled } }
            ) { index -> FilterSelection.select(manning, manning[index]) }
        }
        // In combined mode a single composite node, stored under the DAMAGE_TYPE slot, measures
        // and renders the damage and range rows together at its given width. No separate RANGE
        // slot is created.
        if (combinedDamageRange && LayoutDefinitions.wingDamageSectionVisible) {
            val combinedNode = MeasuredCompositeNode("damageAndRange") { width ->
                PickerRangeRowLayout.measure(preparationMetrics, width)
            }
            section(
                PickerSlot.DAMAGE_TYPE,
                combinedNode
            ) { target, bounds ->
                PickerRangeRowLayout.render(target, bounds, combinedNode, preparationMetrics, state, true)
            }
        } else {
            // The standalone range row is measured with the row height and its own heading offset.
            // Its heading is drawn after the rows.
            val rangeRowNode = MeasuredCompositeNode("range") { width ->
                PickerRangeRowLayout.measure(preparationMetrics, width, rows, filterHeadingOffset(PickerSlot.RANGE))
            }
            section(
                PickerSlot.RANGE,
                rangeRowNode
            ) { s, r ->
                PickerRangeRowLayout.render(s, r, rangeRowNode, preparationMetrics, state, false)
                heading(PickerSlot.RANGE, s, r, I18n.text("picker.range"))
            }
        }

        // When filters sit above results the source tree grows with weight 1; otherwise it uses
        // the configured grow weight inside the rail.
        val sourceFlex = if (layout.filtersAboveResults) 1f else LayoutDefinitions.sourceTreeGrowWeight
        // The source tree replaces the generic SimpleWidget path. Its mount receives the session,
        // and any change requests a presentation refresh.
        contentByFilterSlot[PickerSlot.MOD_SOURCE] = SourceTreeWidget(
            LayoutNode(
                "source",
                filterHeadingOffset(PickerSlot.MOD_SOURCE) + sourceHeight,
                style = LayoutStyle(flexGrow = sourceFlex)
            ),
            layout.group(PickerSlot.MOD_SOURCE)?.dividerBefore ?: false,
            state,
            preparationMetrics,
            sources,
            sourceRows
        ) { r ->
            val s = this
            heading(PickerSlot.MOD_SOURCE, s, r, I18n.text("source.title"))
            val treeTop = filterHeadingOffset(PickerSlot.MOD_SOURCE)
            SourceChoices.mount(
                s, picker, LayoutRect(r.x, r.y + treeTop, r.width, max(sourceHeight, r.height - treeTop)),
                state, sources, sourceRows, preparationMetrics, buttonGap
            ) { PickerIntegration.requestResultsUpdate(picker, state) }
        }

        // Sections are added in the preset's group order. A group whose section was hidden has no
        // widget and is skipped by the ?.let.
        for (group in layout.filterGroups(PickerSlot.RAIL))
            contentByFilterSlot[group.slot]?.let(filters::add)
        for (group in layout.filterGroups(PickerSlot.FIXED_FILTERS))
            contentByFilterSlot[group.slot]?.let(fixedFilters::add)

        // The fixed strip is measured at the results width only when filters sit above results;
        // otherwise it stays null and the plan reserves no height for it.
        val fixedMeasurement = if (layout.filtersAboveResults) fixedFilters.measureFixed(resultsWidth) else null

        // Maximum height mode is detected with a case-insensitive match on "Maximum". The frame's
        // outer-minus-inner height is passed as the plan's chrome allowance.
        val plan = PickerLayoutPlan.measure(
            rootMeasure,
            layout,
            geometry,
            toolbar,
            frame.filterLeft,
            bodyTop,
            0f,
            PickerResultRhythm.headerHeight(preparationMetrics),
            sectionGap,
            fixedMeasurement?.contentHeight,
            frame.height - frame.innerHeight,
            RefitSettings.pickerHeightMode.equals("Maximum", true)
        )
        val headerBounds = plan.bounds(PickerSlot.RESULT_HEADER)
        val listBounds = plan.bounds(PickerSlot.RESULT_LIST)
        // Null when the plan has no rail bounds.
        val railMeasurement = plan.optionalBounds(PickerSlot.RAIL)?.let {
            filters.measureRail(it.width, it.height)
        }
        PickerDiagnostics.dumpPlan(frame, layout, plan, fixedMeasurement, railMeasurement)

        // Every port below goes through this assembly, whose commands are available while the
        // picker accepts page commands.
        val pageAssembly = PickerPageAssembly(host, picker, PickerPageCommandsCheck(picker))
        // The result list's bounds are shifted from inner-frame into host coordinates, like every
        // port bound below.
        pageAssembly.resultViewport = frame.list to listBounds.copy(
            x = listBounds.x + hostOriginX,
            y = listBounds.y + hostOriginY
        )
        // Shared content inputs for the toolbar, header and empty-label ports, tying their content
        // to style, locale, the three fonts and metrics.
        val sharedToolbarInputs = listOf<Any?>(
            RefitSettings.colorStyle, I18n.locale,
            Typography.font("filter"), Typography.font("button"),
            Typography.font("heading"), preparationMetrics
        )
        // Because the port origin is set to these bounds, publishEditor's hostX(searchBounds.x)
        // works out to 0.
        val editorPortBounds = searchBounds.copy(
            x = searchBounds.x + hostOriginX,
            y = searchBounds.y + hostOriginY
        )
        // Sets the port's host, providers and origin, then publishes. Host and origin return to
        // the dialog even if publishing throws, and the editor pair is the callback's result.
        pageAssembly.editorPort("picker.wing.editor", editorPortBounds) { target, qualification, contentActive ->
            controlQualification = qualification
            controlContentActive = contentActive
            controlHost = target
            controlOriginX = editorPortBounds.x
            controlOriginY = editorPortBounds.y
            try {
                publishEditor()
            } finally {
                controlHost = host
                controlOriginX = 0f
                controlOriginY = 0f
            }
        }
        // Index 1 is the first action button: source when it is a toggle, otherwise groups.
        val firstAction = toolbarCells[1]
        // Spans all action cells plus the gaps between them. Example: widths 80, 90, 70 with
        // buttonGap 4 give 240 + 4 * 2 = 248 wide, one row high.
        val toolbarPortBounds = LayoutRect(
            firstAction.x + hostOriginX,
            firstAction.y + hostOriginY,
            toolbarCells.drop(1).sumOf { it.width.toDouble() }.toFloat() +
                    buttonGap * (toolbarCells.size - 2),
            rows
        )
        // A qualified port whose content depends only on the shared inputs; the controls inside
        // get the port's qualification and content-active providers.
        pageAssembly.qualifiedPort(
            "picker.wing.toolbar",
            toolbarPortBounds,
            inputs = PickerPageAssembly.ContentInputs(emptyList(), sharedToolbarInputs)
        ) { target, qualification, contentActive ->
            controlQualification = qualification
            controlContentActive = contentActive
            controlHost = target
            controlOriginX = toolbarPortBounds.x
            controlOriginY = toolbarPortBounds.y
            try {
                publishToolbar()
            } finally {
                controlHost = host
                controlOriginX = 0f
                controlOriginY = 0f
            }
        }
        val headerPortBounds = headerBounds.copy(
            x = headerBounds.x + hostOriginX,
            y = headerBounds.y + hostOriginY
        )
        // The header depends on the list and on matches as well, so a new count re-renders the
        // label.
        pageAssembly.port(
            "picker.wing.header",
            headerPortBounds,
            PickerPageAssembly.ContentInputs(listOf(frame.list), listOf(matches) + sharedToolbarInputs)
        ) { target ->
            controlHost = target
            controlOriginX = headerPortBounds.x
            controlOriginY = headerPortBounds.y
            try {
                label(
                    I18n.text("picker.matched").format(matches),
                    headerBounds.x, headerBounds.y, headerBounds.width
                )
            } finally {
                controlHost = host
                controlOriginX = 0f
                controlOriginY = 0f
            }
        }
        // The empty explanation is mounted only when nothing matched and the frame's list is the
        // last original list. It is one heading high at the rhythm's empty-explanation position.
        if (matches == 0 && frame.listIsLastOriginal()) {
            val emptyBounds = PickerResultRhythm.emptyExplanation(listBounds)
            pageAssembly.port(
                "picker.wing.empty",
                emptyBounds.copy(
                    x = emptyBounds.x + hostOriginX,
                    y = emptyBounds.y + hostOriginY,
                    height = heading
                ),
                PickerPageAssembly.ContentInputs(
                    listOf(frame.list),
                    listOf(emptyExplanation) + sharedToolbarInputs
                )
            ) { target ->
                controlHost = target
                // The origin equals the port's own bounds, so label places its overlay at the
                // port's 0, 0.
                controlOriginX = emptyBounds.x + hostOriginX
                controlOriginY = emptyBounds.y + hostOriginY
                try {
                    label(emptyExplanation, emptyBounds.x, emptyBounds.y, emptyBounds.width)
                } finally {
                    controlHost = host
                    controlOriginX = 0f
                    controlOriginY = 0f
                }
            }
        }
        // Filled later by the retained-content callbacks; sidebarRoots collects rail surfaces in
        // the filters-above layout.
        var sidebarSurface: CustomPanelAPI? = null
        val sidebarRoots = mutableListOf<UIComponentAPI>()
        // With filters above results, the fixed strip is always mounted and becomes the sidebar
        // surface, while the rail exists only while the source panel is open.
        if (layout.filtersAboveResults) {
            val fixedBounds = plan.bounds(PickerSlot.FIXED_FILTERS)
            pageAssembly.contentPort(
                "picker.wing.fixed",
                fixedBounds.copy(
                    x = fixedBounds.x + hostOriginX,
                    y = fixedBounds.y + hostOriginY
                ),
                build = fixedFilters.retainedContent(
                    requireNotNull(fixedMeasurement),
                    { sidebarSurface = it },
                    FixedPanelPreparation(fixedBounds, picker, fixedFilters, fixedMeasurement)
                )
            )
            if (state.sourcePanelOpen) {
                val railBounds0 = plan.bounds(PickerSlot.RAIL)
                pageAssembly.contentPort(
                    "picker.wing.rail",
                    railBounds0.copy(
                        x = railBounds0.x + hostOriginX,
                        y = railBounds0.y + hostOriginY
                    ),
                    build = filters.retainedContent(
                        requireNotNull(railMeasurement),
                        { sidebarRoots += it },
                        SourceRailPreparation(railMeasurement, filters, picker)
                    )
                )
            }
        } else {
            // Otherwise the rail is always mounted and becomes the sidebar surface. requireNotNull
            // throws if the plan had no rail to measure.
            val railBounds0 = plan.bounds(PickerSlot.RAIL)
            pageAssembly.contentPort(
                "picker.wing.rail",
                railBounds0.copy(
                    x = railBounds0.x + hostOriginX,
                    y = railBounds0.y + hostOriginY
                ),
                build = filters.retainedContent(
                    requireNotNull(railMeasurement),
                    { sidebarSurface = it },
                    SourceRailPreparation(railMeasurement, filters, picker)
                )
            )
        }

        // The attach lambda reads sidebarSurface and sidebarRoots when it is invoked, so it sees
        // whatever surfaces the content callbacks have set by then; sidebarSurface is null if none
        // has been set.
        return PickerPageArrangement(
            actualColumns, plan, pageAssembly
        ) { results ->
            SidebarSurfaceHandler(
                pageAssembly, frame, plan, actualColumns, { sidebarSurface }, host, sidebarRoots, layout
            )(results)
        }
    }
}
