/*
 * Builds the complete weapon picker page. It measures filter labels, toolbar buttons and result
 * columns, picks a chrome geometry within the dialog's limits, and tries a narrower limit when a
 * comparison tooltip is present. It then turns a layout plan into named ports on a
 * PickerPageAssembly. Filter sections become widgets that are measured first and rendered later
 * into a rail panel or a fixed panel above the results, and several render closures read trees
 * that are filled in only during measurement. Toolbar, header and empty-state controls are
 * published through ports that temporarily swap a shared host, offset and qualification context
 * and restore it afterwards.
 */
package calvavo.features.picker

import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import kotlin.jvm.internal.Ref
import com.fs.starfarer.api.ui.UIPanelAPI
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiExternalContent
import calvavo.api.ui.UiGridTracks
import calvavo.api.ui.UiVisibility
import calvavo.compatibility.ValueBordersIntegration
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.diagnostics.ui.PickerDiagnostics
import calvavo.features.details.WeaponSimilarity
import calvavo.game.ui.NativeControls
import calvavo.game.ui.left
import calvavo.game.ui.top
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.persistence.FavoriteWeapons
import calvavo.persistence.ItemGroupKind
import calvavo.persistence.ItemGroups
import calvavo.persistence.ItemPriority
import calvavo.search.Availability
import calvavo.search.FilterOptions
import calvavo.search.FilterSelection
import calvavo.search.Flag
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
import calvavo.ui.layout.FilterGroupLayout
import calvavo.ui.layout.FilterSectionLayout
import calvavo.ui.layout.LayoutColumn
import calvavo.ui.layout.LayoutConstraints
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.LayoutInsets
import calvavo.ui.layout.LayoutNode
import calvavo.ui.layout.LayoutStyle
import calvavo.ui.layout.MeasuredCompositeNode
import calvavo.ui.layout.MeasuredGridNode
import calvavo.ui.layout.OptionalRail
import calvavo.ui.layout.PickerChromeGeometry
import calvavo.ui.layout.PickerChromeLayout
import calvavo.ui.layout.PickerControlRow
import calvavo.ui.layout.PickerFilterSectionLayout
import calvavo.ui.layout.PickerKind
import calvavo.ui.layout.PickerLayoutPlan
import calvavo.ui.layout.PickerLayoutSpecs
import calvavo.ui.layout.PickerResultRhythm
import calvavo.ui.layout.PickerRootLayout
import calvavo.ui.layout.PickerSlot
import calvavo.ui.layout.PickerToolbarLayout
import calvavo.ui.layout.PropertyPresentation
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.layout.ResultWidthProfile
import calvavo.ui.layout.SidebarLayout
import calvavo.ui.layout.SourceBrowserLayout
import calvavo.ui.layout.ToolbarScope
import calvavo.ui.layout.UiGeometryDemand
import calvavo.ui.layout.buttonGridGeometry
import calvavo.ui.style.DamageIcons
import calvavo.ui.style.SemanticColorRole
import calvavo.ui.style.Typography
import calvavo.ui.style.UiColorStyle
import calvavo.ui.style.UiPalette
import kotlin.math.max
import calvavo.sources.SourceTreeState

/**
 * Stateless holder for the weapon picker's layout step; all state comes from the WeaponState,
 * frame and session that prepare receives or reads.
 */
object WeaponPickerLayout {
    /**
     * Measures and wires one weapon picker page. matches is the count shown in the header, and
     * when its sum with actions is zero the empty explanation may be shown. availabilityEnabled is
     * indexed like the availability choices below and is used only while the session has no frame.
     * availableKinds is the fallback set of weapon types when no search snapshot exists. Throws if
     * the frame has no viewport or if neither the content geometry nor the comparison geometry is
     * usable.
     */
    internal fun prepare(
        frame: NativePicker.Frame,
        state: WeaponState,
        sources: List<ModSource>,
        matches: Int,
        actions: Int,
        emptyExplanation: String = "",
        availableKinds: Set<WeaponAPI.WeaponType> = emptySet(),
        availabilityEnabled: BooleanArray = booleanArrayOf(true, true, true)
    ): PickerPageArrangement {
        // Display options are applied to the state before anything reads it, so the sort policy
        // and the recovery-filter setting are in place for every later measurement and closure.
        state.applyDisplayOptions(WeaponSortPolicy.current(), RefitSettings.showWeaponAmmoRecoveryFilter)
        val showRecovery = RefitSettings.showWeaponAmmoRecoveryFilter
        val dialog = frame.dialog
        val spec = PickerLayoutSpecs.resolve(PickerKind.WEAPON, LayoutDefinitions.activeLayoutPreset)
        val host = frame.dialog
        // Controls are published relative to whichever surface a port currently mounts.
        var contentHost: UIPanelAPI = host
        // contentQualification and contentActive, together with contentX and contentY, form the
        // shared publishing context. filterRow, label and hostX/hostY read them, and the port
        // callbacks below overwrite them while a port publishes, then reset them to the dialog
        // defaults.
        var contentQualification: () -> Boolean = { true }
        var contentActive: () -> Boolean = { true }
        var contentX = 0f
        var contentY = 0f
        // These are the offsets of the inner panel inside the dialog. Layout rects are computed
        // relative to the inner panel and shifted by these offsets before being handed to ports or
        // positioned with inTL. For example, an inner left of 110 in a dialog whose left is 100
        // gives innerLeft 10. The vertical offset subtracts in the opposite order from the
        // horizontal one.
        val innerLeft = frame.inner.left - frame.dialog.left
        val innerTop = frame.dialog.top - frame.inner.top
        // requireNotNull throws IllegalArgumentException with this message when the picker has no
        // viewport, so nothing below runs without one.
        val dimensions = requireNotNull(frame.viewport) { "Native picker has no mounted viewport" }
        val width = dimensions.width
        val height = dimensions.height
        val metrics = ResponsiveMetrics.forScreen(width, height)
        // The result column gap is the larger of the responsive gutter and the configured result
        // column gap.
        val gap = max(metrics.gutter, LayoutDefinitions.resultColumnGap)
        val row = metrics.rowHeight
        val heading = LayoutDefinitions.sectionHeadingHeight
        val padding = metrics.padding
        val gapInnerWidth = metrics.buttonGap
        val sectionGap = metrics.groupGap
        // Builds one label list per weapon property filter, with the shared "all" text prepended.
        // Choice 0 in every list therefore means no restriction, and choice n maps to the
        // property's nth choice.
        val propertyChoiceLabels = FilterOptions.weaponProperties.map { property ->
            listOf(I18n.text("common.all")) + property.choices.map { I18n.text(it.second) }
        }
        val recoveryVisibility = if (showRecovery) UiVisibility.VISIBLE else UiVisibility.COLLAPSED
        val recoveryChoiceLabels = listOf(I18n.text("common.all")) + FilterOptions.ammoRecovery.choices.map { I18n.text(it.second) }
        // Collects every label any property or recovery button can show. The list is deduplicated,
        // so texts repeated across groups, such as the shared "all" label, are measured once.
        // Recovery labels are included only when the recovery filter is shown.
        val labels = (propertyChoiceLabels.flatten() + if (showRecovery) recoveryChoiceLabels else emptyList()).distinct()
        val uniqueWidths = Typography.measureCheckboxButtons(labels, row)
        // Pairs each distinct label with its measured width by position, which relies on
        // measureCheckboxButtons returning one width per label in the same order. minWidth looks
        // widths up with getValue, which throws for a label missing from this map, so it must only
        // be given labels collected above.
        val widthByLabel = labels.zip(uniqueWidths).toMap()
        fun minWidth(choiceLabels: List<String>) =
            FilterGroupLayout.minimumWidth(choiceLabels, row) { widthByLabel.getValue(it) }
        // The properties group and its filter layout are required for the weapon spec;
        // requireNotNull throws if the active preset lacks either.
        val propertiesGroup = requireNotNull(spec.group(PickerSlot.WEAPON_PROPERTIES))
        val propertiesLayout = requireNotNull(propertiesGroup.filterLayout)
        val titles = FilterOptions.weaponProperties.map { I18n.text(if (propertiesGroup.shortTitles) it.shortTitle else it.title) }
        val recoveryTitleValue = I18n.text(
            if (propertiesGroup.shortTitles) FilterOptions.ammoRecovery.shortTitle else FilterOptions.ammoRecovery.title
        )
        val allTitles = titles + if (showRecovery) listOf(recoveryTitleValue) else emptyList()
        // Title widths follow the order of allTitles, so the last entry belongs to the recovery
        // title when recovery is shown. A collapsed title visibility makes every width zero.
        val labelWidths = allTitles.map {
            if (propertiesLayout.titleVisibility == UiVisibility.COLLAPSED) 0f else Typography.measure(it, "heading")
        }
        val propertyLabelWidth = labelWidths.maxOrNull() ?: 0f
        // Without a shared title track, each property group reserves its own title width. With
        // one, every group reserves the widest title, so all groups start their choices at the
        // same offset.
        val propertyTracks = propertyChoiceLabels.mapIndexed { index, choices ->
            FilterGroupLayout.Track(
                if (propertiesLayout.titleTrack == null) labelWidths[index] else propertyLabelWidth,
                minWidth(choices)
            )
        }
        // When recovery is hidden its labels were never measured, so the track uses a zero title
        // width and a fixed two-row cell minimum instead of calling minWidth, which would fail on
        // the missing labels. When recovery is shown, labelWidths.last() is the recovery title
        // width because that title was appended last.
        val recoveryTrack = FilterGroupLayout.Track(
            if (!showRecovery) 0f else if (propertiesLayout.titleTrack == null) labelWidths.last() else propertyLabelWidth,
            if (showRecovery) minWidth(recoveryChoiceLabels) else row * 2f
        )
        // The filter demand is needed only when filters are not above the results. It stacks one
        // entry per property group plus recovery and is passed to the root measure along with the
        // rail size; above the results it is null.
        val filterDemand = if (!spec.filtersAboveResults) {
            LayoutColumn("property-demand").apply {
                repeat(propertyChoiceLabels.size) { index ->
                    add(
                        FilterSectionLayout.demand(
                            "property-demand-$index",
                            propertyChoiceLabels[index].size,
                            propertyTracks[index].cellMinimum,
                            row,
                            heading,
                            titles[index],
                            propertyTracks[index].labelWidth,
                            gapInnerWidth,
                            sectionGap,
                            propertiesLayout
                        )
                    )
                }
                if (showRecovery) {
                    add(
                        FilterSectionLayout.demand(
                            "recovery-demand",
                            recoveryChoiceLabels.size,
                            recoveryTrack.cellMinimum,
                            row,
                            heading,
                            recoveryTitleValue,
                            recoveryTrack.labelWidth,
                            gapInnerWidth,
                            sectionGap,
                            propertiesLayout
                        )
                    )
                }
            }
        } else null
        // The root measure supplies the rail width and the outer maximum width used for the
        // content limit below.
        val rootMeasure = PickerRootLayout.measure(width, height, spec.railSize, filterDemand)
        val rail = rootMeasure.sidebarWidth
        // The section heading allowance is computed from the heading height and the
        // heading-to-content gap.
        val sectionHeadingAllowance = metrics.sectionHeadingOffset(heading, LayoutDefinitions.headingContentGap)
        // The action row reserves room for headings above its buttons only in full chrome. The
        // favorite and priority rows are shifted down by this same amount.
        val toolbarHeadingAllowance = if (spec.toolbarScope == ToolbarScope.FULL_CHROME) sectionHeadingAllowance else 0f
        // The native list width falls back to the frame's recorded list width when the dialog
        // reports one pixel or less, for example zero before layout.
        val nativeListWidth = NativePicker.nativeListWidth(dialog).takeIf { it > 1f } ?: frame.listWidth
        val contentScale = if (spec.resultWidthProfile == ResultWidthProfile.ALTSTYLE) {
            LayoutDefinitions.altStyleWeaponResultWidthScale
        } else {
            LayoutDefinitions.resultItemWidthScale
        }
        // The result item width is the list width scaled by the profile's factor, but never below
        // the minimum column width. With a list width of 400 and a scale of 0.9, an item is 360
        // wide unless the minimum is larger.
        val itemWidth = (nativeListWidth * contentScale).coerceAtLeast(LayoutDefinitions.resultColumnMinWidth)
        val requestedColumns = PickerChromeLayout.resolveColumns(RefitSettings.weaponTwoColumnDisplay, spec.forceSingleColumn)
        val comparisonWidth = dimensions.comparisonDialogWidth(
            frame.comparisonTooltipWidth,
            metrics.padding
        )
        // This is the dialog's base width plus the extra width its list and filters require. What
        // remains of the comparison dialog width after subtracting it is the room for picker
        // content beside the comparison tooltip.
        val dialogBaseWidth = frame.width + PickerChromeLayout.requiredExtraWidth(
            0f,
            frame.listWidth,
            frame.filterLeft,
            frame.innerWidth
        )
        val comparisonContentWidth = comparisonWidth - dialogBaseWidth
        // Content may exceed neither the root constraint nor the sidebar's content budget for this
        // screen and dialog width.
        val contentLimit = minOf(
            rootMeasure.constraints.maxWidth,
            SidebarLayout.pickerContentBudget(width, frame.width, frame.listWidth)
        )
        // These are the natural widths of the groups, clear and optional source buttons, each at
        // least two rows wide. For a row of 24, a label measuring 30 with a reserved width of 20
        // takes 50, while a shorter label still takes 48. The sum runs in Double because Kotlin's
        // sumOf has no Float overload.
        val buttonNaturalWidths = listOfNotNull(
            I18n.text("groups.button"),
            I18n.text("filters.clear"),
            I18n.text("source.title").takeIf { spec.sourceIsToggle }
        ).sumOf {
            max(row * 2f, Typography.measure(it, "filter") + LayoutDefinitions.buttonLabelReservedWidth).toDouble()
        }.toFloat()
        // The preferred toolbar width is the search field plus the buttons plus one gap between
        // neighbouring search-row cells. That gives four cells and three gaps with the source
        // toggle, and three cells and two gaps without it.
        val toolbarPreferred = SearchControl.preferredWidth(row, metrics) +
            buttonNaturalWidths +
            metrics.buttonGap * if (spec.sourceIsToggle) 3 else 2
        // Measures the chrome for a given width limit. The rail counts only when filters are
        // visible and the spec shows a rail for the current source-panel state, so toggling either
        // one changes the geometry.
        fun measureChrome(limit: Float): PickerChromeGeometry =
            PickerChromeLayout.measureWithMinimumResults(
                itemWidth,
                requestedColumns,
                gap,
                OptionalRail(spec.railSide, state.filtersVisible && spec.railVisible(state.sourcePanelOpen), rail),
                LayoutConstraints(maxWidth = limit),
                toolbarPreferred
            )
        val contentGeometry = measureChrome(contentLimit)
        // A narrower geometry is tried only when a comparison tooltip is present and leaves
        // positive room, and its limit never exceeds contentLimit. runCatching swallows any
        // exception from measuring or from requireUsable, and the content geometry is used
        // instead.
        val comparisonGeometry = if (frame.comparisonTooltipWidth > 0f && comparisonContentWidth > 0f) runCatching {
            measureChrome(minOf(contentLimit, comparisonContentWidth)).also(PickerChromeLayout::requireUsable)
        }.getOrNull() else null
        val geometry = comparisonGeometry ?: contentGeometry
        // The chosen geometry must still be usable; if even the content geometry is not, prepare
        // throws here.
        PickerChromeLayout.requireUsable(geometry)
        val sideWidth = geometry.railWidth ?: rail
        // With filters above the results, the filter panels span the results width. In a sidebar
        // layout they use the geometry's rail width, or the root-measured rail width when the
        // geometry has none.
        val sidebarWidth = if (spec.filtersAboveResults) {
            geometry.resultsWidth
        } else {
            sideWidth
        }
        val sourceRows = SourceChoices.visibleRows(state, sources, "weapons:modSources") { !SourceTreeState.isCollapsed(it, true) }
        // This is the smallest height the source tree may get; both the source widget's node and
        // the mounted tree use it as a floor.
        val sourceMinimum = SourceBrowserLayout.minimumPickerHeight(
            LayoutDefinitions.sourceTreeRowHeight,
            gapInnerWidth,
            LayoutDefinitions.sourceTreeBottomPadding
        )
        val left = frame.filterLeft
        // The toolbar rows are measured inside the chosen geometry. The action row is taller than
        // the search row by the heading allowance.
        val toolbar = PickerToolbarLayout.measure(
            spec,
            geometry,
            left,
            frame.headerHeight,
            mapOf(
                PickerSlot.SEARCH_ROW to row,
                PickerSlot.ACTION_ROW to toolbarHeadingAllowance + row
            ),
            metrics.contentGap
        )
        // popups collects the sort controls, whose popups finishArrangement re-places.
        // preparedControls collects every control that filterRow creates, or that is added by
        // hand, while a port publishes.
        val popups = mutableListOf<WeaponSortControl>()
        var preparedControls = mutableListOf<UiContentLease>()
        val searchBounds = toolbar.row(PickerSlot.SEARCH_ROW)
        val actionBounds = toolbar.row(PickerSlot.ACTION_ROW)
        PickerDiagnostics.dumpToolbar(frame, spec.toolbarScope, geometry, toolbar, spec.toolbarRows)
        val sourceText = I18n.text("source.title")
        val clearText = I18n.text("filters.clear")
        val groupsText = I18n.text("groups.button")
        val toggleWidth = sourceText.measuredButtonWidth(row)
        val clearWidth = clearText.measuredButtonWidth(row)
        val groupsWidth = groupsText.measuredButtonWidth(row)
        // Search-row cells have a fixed order: search field, optional source toggle, groups
        // button, clear button. publishSearchActions walks the list from index 1 in the same
        // order, so the two must stay in step. The search field is at least four rows wide and
        // takes all spare width; the buttons keep their measured widths.
        val searchRow = PickerControlRow.measure(
            searchBounds,
            gapInnerWidth,
            buildList {
                add(PickerControlRow.Cell("searchInput", minWidth = row * 4f, grow = 1f))
                if (spec.sourceIsToggle) add(
                    PickerControlRow.Cell("sourceToggle", preferredWidth = toggleWidth, maxWidth = toggleWidth)
                )
                add(
                    PickerControlRow.Cell("itemGroups", preferredWidth = groupsWidth, maxWidth = groupsWidth)
                )
                add(PickerControlRow.Cell("clearSearch", preferredWidth = clearWidth, maxWidth = clearWidth))
            }
        )
        val searchBox = searchRow.first()
        val session = PickerIntegration.session(dialog)
        // The favorite button is sized to the wider of its two labels. favoriteTitle switches
        // between them, and the cell width stays the same when it does.
        val favoriteButtonWidth = maxOf(
            I18n.text("favorites.add").measuredButtonWidth(row),
            I18n.text("favorites.remove").measuredButtonWidth(row)
        )
        // The action row holds the fixed favorite cell at index 0 and a growing priorities cell at
        // index 1; both are read back by position just below.
        val actionControls = PickerControlRow.measure(
            actionBounds,
            gapInnerWidth,
            listOf(
                PickerControlRow.Cell("currentWeapon", preferredWidth = favoriteButtonWidth, maxWidth = favoriteButtonWidth),
                PickerControlRow.Cell("listPriority", minWidth = 1f, grow = 1f)
            )
        )
        val favoriteBounds = actionControls[0]
        val priorityBounds = actionControls[1]
        val resultTop = PickerResultRhythm.bodyTop(toolbar, metrics)

        // The damage flag order (kinetic, high explosive, energy, fragmentation) is also the index
        // order for FilterOptions.damage titles and for DamageIcons.path and fallback, so these
        // lists must stay aligned.
        val damage = listOf(state.kineticDamage, state.heDamage, state.energyDamage, state.fragDamage)
        // Three pairs of property flags. Each pair is passed to FilterSelection.select as one
        // group, and its order matches the property label lists, so choice n of a group maps to
        // flag n minus one.
        val particleSystems = listOf(
            listOf(state.projectileWeapons, state.beamWeapons),
            listOf(state.pdWeapons, state.nonpdWeapons),
            listOf(state.ammoWeapons, state.nonAmmoWeapons)
        )

        val sectionPadding = LayoutInsets(0f, 0f, 0f, padding)
        // The rail panel and the fixed panel start with identical spacing; which widgets each one
        // receives depends on the spec's group lists further down.
        val panel = PanelLayout(metrics.sidebarGap, sectionPadding)
        val fixedPanel = PanelLayout(metrics.sidebarGap, sectionPadding)
        // Widgets are registered by slot here and later added to panels in the order the spec
        // lists its groups, not in insertion order. measuredGroups holds the grid nodes that
        // render callbacks look up to place their buttons.
        val widgets = linkedMapOf<PickerSlot, Widget>()
        val measuredGroups = linkedMapOf<PickerSlot, MeasuredGridNode>()
        widgets[PickerSlot.FILTER_TITLE] = HeadingWidget("filter.title", I18n.text("filters.weaponSidebarTitle"))
        // Filter colours are dumped only with the vanilla colour style and UI diagnostics enabled.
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

        // Each availability entry pairs the value with its label and colour. The list index is
        // passed to availabilityAllowed, so this order must match the order of the availability
        // enabled array.
        val choices = listOf(
            Availability.INVENTORY to (I18n.text("availability.owned") to UiPalette.semantic(SemanticColorRole.AVAILABILITY_OWNED)),
            Availability.PUBLIC_MARKET to (I18n.text("availability.legal") to UiPalette.semantic(SemanticColorRole.AVAILABILITY_LEGAL)),
            Availability.BLACK_MARKET to (I18n.text("availability.illegal") to UiPalette.semantic(SemanticColorRole.AVAILABILITY_ILLEGAL))
        )
        val typeEntries = listOf(
            WeaponAPI.WeaponType.BALLISTIC to (I18n.text("weaponType.ballistic") to UiPalette.semantic(SemanticColorRole.WEAPON_BALLISTIC)),
            WeaponAPI.WeaponType.ENERGY to (I18n.text("weaponType.energy") to UiPalette.semantic(SemanticColorRole.WEAPON_ENERGY)),
            WeaponAPI.WeaponType.MISSILE to (I18n.text("weaponType.missile") to UiPalette.semantic(SemanticColorRole.WEAPON_MISSILE))
        )
        val damageTitles = FilterOptions.damage.map { I18n.text(it.second) }

        // Returns the offset from a section's top to its content, reserved for the heading. Most
        // node heights below add it, and so does the source tree position.
        fun filterHeadingOffset(slot: PickerSlot) =
            PickerFilterSectionLayout.headingOffset(spec, slot, metrics, sectionHeadingAllowance)

        // Both helpers prefer live session data. Current filters come from the session's frame,
        // and enabled weapon kinds come from the types in its latest search snapshot; each falls
        // back to the value passed into prepare.
        fun currentFilters() = session.frame?.filters ?: frame.filters
        fun currentKinds() = session.searchSnapshot?.weapons?.map { it.type }?.toSet() ?: availableKinds
        // Availability enablement is re-read from the native filters whenever the session has a
        // frame; otherwise the array passed in is used. An index beyond the array counts as
        // enabled.
        fun availabilityAllowed(index: Int): Boolean {
            val refreshed = if (session.frame == null) availabilityEnabled else NativePicker.availabilityEnabled(currentFilters())
            return refreshed.getOrElse(index) { true }
        }

        // Wraps a node in a widget registered under the slot. For separate damage filters and for
        // the availability and weapon type slots, the node is replaced by a measured grid whose
        // cells the render callback reads back from measuredGroups; there the node passed in only
        // supplies its id. Damage uses the spec's columns or the default damage column count. The
        // two button groups default to one column per item, which puts all their buttons on one
        // row.
        fun sectionNode(
            slot: PickerSlot,
            node: LayoutNode,
            hasNativeContent: Boolean = true,
            render: (FilterRow, LayoutRect) -> Unit
        ) {
            val itemCount = when (slot) {
                PickerSlot.AVAILABILITY -> choices.size
                PickerSlot.WEAPON_TYPE -> typeEntries.size
                else -> null
            }
            val resolvedNode =
                if (slot == PickerSlot.DAMAGE_TYPE && !spec.combines(PickerSlot.DAMAGE_TYPE, PickerSlot.RANGE)) {
                    MeasuredGridNode(node.id, filterHeadingOffset(slot)) { width ->
                        DamageIcons.buildGrid(metrics, width, columns = spec.group(slot)?.columns ?: LayoutDefinitions.damageGridColumns)
                    }.also { measuredGroups[slot] = it }
                } else if (itemCount != null) {
                    MeasuredGridNode(node.id, filterHeadingOffset(slot)) { _ ->
                        metrics.buttonGridGeometry(node.id, itemCount, spec.group(slot)?.columns ?: itemCount)
                    }.also { measuredGroups[slot] = it }
                } else node
            // The widget receives the resolved node, the spec's divider flag, the native-content
            // flag and the style, locale, filter font and metrics values.
            widgets[slot] = SimpleWidget(
                resolvedNode,
                spec.group(slot)?.dividerBefore ?: false,
                hasNativeContent,
                listOf(
                    RefitSettings.colorStyle,
                    I18n.locale,
                    Typography.font("filter"),
                    metrics
                )
            ) { group, section -> render(group, section.rect) }
        }

        // A heading is mounted only for groups without their own filter layout. It also requires
        // the spec's heading flag or, when the spec is silent, visible section headings in the
        // metrics.
        fun headingFor(slot: PickerSlot, group: FilterRow, rect: LayoutRect, title: String) {
            if (spec.group(slot)?.filterLayout == null &&
                (spec.group(slot)?.heading ?: metrics.sectionHeadingsVisible)) {
                FilterGroupHeading.mount(group.panel, LayoutRect(rect.x, rect.y, rect.width, heading), title, true)
            }
        }

        // Builds one button per damage flag, reading selection live from the flags; a click
        // selects that flag within the damage group through FilterSelection.select. Both the
        // sidebar damage section and the damage cells in the result header use it.
        fun renderDamage(side: FilterRow, grid: List<LayoutRect>) {
            val specs = damage.mapIndexed { index, flag ->
                FilterRow.ButtonSpec(
                    damageTitles[index],
                    flag.isEnabled,
                    tooltip = I18n.text("damage.selectTooltip"),
                    iconPath = DamageIcons.path(index, metrics),
                    iconSize = grid[index].height,
                    iconOnly = DamageIcons.enabled(metrics),
                    selectedState = { flag.isEnabled },
                    iconFallbackText = DamageIcons.fallback(index)
                )
            }
            FilterGroupControl.render(side, grid, specs, { damage.map { it.isEnabled } }) { index ->
                FilterSelection.select(damage, damage[index])
            }
        }

        // sectionNode replaces the node of heading offset plus one row with a measured grid, so
        // the cells come from that grid placed at the rendered rect.
        sectionNode(
            PickerSlot.AVAILABILITY,
            LayoutNode("availability", filterHeadingOffset(PickerSlot.AVAILABILITY) + row)
        ) { side, r ->
            headingFor(PickerSlot.AVAILABILITY, side, r, I18n.text("availability.title"))
            val cells = measuredGroups.getValue(PickerSlot.AVAILABILITY).placedCells(r.x, r.y)
            FilterGroupControl.render(
                side,
                cells,
                choices.mapIndexed { index, (value, labelColor) ->
                    FilterRow.ButtonSpec(
                        labelColor.first,
                        state.availabilitySelected(value, availabilityAllowed(index)),
                        selectedState = { state.availabilitySelected(value, availabilityAllowed(index)) },
                        enabledState = { availabilityAllowed(index) }
                    )
                },
                { choices.map { state.availabilitySelected(it.first) } }
            ) { index ->
                state.toggleAvailability(choices[index].first)
                NativePicker.setAvailability(currentFilters(), state.availability)
            }
        }
        // A weapon type button is enabled only if its type is among the current kinds, which come
        // from the live search snapshot or from availableKinds. With an empty fallback set and no
        // snapshot, every type button is disabled.
        sectionNode(
            PickerSlot.WEAPON_TYPE,
            LayoutNode("weaponType", filterHeadingOffset(PickerSlot.WEAPON_TYPE) + row)
        ) { side, r ->
            headingFor(PickerSlot.WEAPON_TYPE, side, r, I18n.text("weaponType.title"))
            val cells = measuredGroups.getValue(PickerSlot.WEAPON_TYPE).placedCells(r.x, r.y)
            FilterGroupControl.render(
                side,
                cells,
                typeEntries.map { (type, labelColor) ->
                    FilterRow.ButtonSpec(
                        labelColor.first,
                        state.weaponTypeSelected(type, currentKinds()),
                        selectedState = { state.weaponTypeSelected(type, currentKinds()) },
                        enabledState = { type in currentKinds() }
                    )
                },
                { typeEntries.map { state.weaponTypeSelected(it.first, currentKinds()) } }
            ) { index -> state.toggleWeaponType(typeEntries[index].first, currentKinds()) }
        }
        // Recovery moves out of the properties section into the combined damage-and-range section
        // when damage and range are combined, or when damage is shown in the result header. In
        // that case the recovery section in the properties stack is built collapsed and is not
        // rendered there.
        val combinedRange = spec.combines(PickerSlot.DAMAGE_TYPE, PickerSlot.RANGE)
        val headerDamage = spec.damageInResultHeader && state.filtersVisible
        val rangeOwnsRecovery = combinedRange || headerDamage
        // Extra recovery columns apply only with header damage and a fixed track count larger than
        // the number of recovery choices. For example, four fixed tracks with two choices give 4,
        // while two tracks give 0.
        val recoveryColumns = if (headerDamage) {
            (propertiesLayout.tracks as? UiGridTracks.Fixed)?.count
                ?.takeIf { it > FilterOptions.ammoRecovery.choices.size } ?: 0
        } else 0
        val propertyPresentation = propertiesGroup.propertyPresentation
        val showPropertyHeading = propertiesLayout.titleVisibility != UiVisibility.COLLAPSED
        fun propertyTitle(shortKey: String, fullKey: String) =
            FilterSectionLayout.title(I18n.text(shortKey), I18n.text(fullKey), propertiesGroup.shortTitles, showPropertyHeading)
        val recoveryTitle = propertyTitle(
            FilterOptions.ammoRecovery.shortTitle, FilterOptions.ammoRecovery.title
        )
        // Builds the recovery section at the given width. It is collapsed when recovery is hidden
        // or when the damage-and-range section owns it.
        fun recoverySection(sectionWidth: Float) = FilterSectionLayout.build(
            "ammoRecovery",
            sectionWidth,
            recoveryChoiceLabels.size,
            recoveryTrack.cellMinimum,
            row,
            heading,
            recoveryTitle,
            recoveryTrack.labelWidth,
            gapInnerWidth,
            sectionGap,
            propertiesLayout,
            if (rangeOwnsRecovery) UiVisibility.COLLAPSED else recoveryVisibility
        )
        // Mounts the recovery choices into the placed section. Choice 1 stands for recovery true,
        // choice 2 for false and choice 0 for no filter. While the filter is null, the selection
        // test returns true for every choice; otherwise it returns true only for the choice
        // matching the current value.
        fun renderRecovery(side: FilterRow, section: FilterSectionLayout.Nodes, tree: UiGeometryDemand, r: LayoutRect) {
            FilterGroupControl.mount(
                side,
                section.placed(tree, r.x, r.y),
                "ammoRecovery",
                recoveryTitle,
                recoveryChoiceLabels,
                { choice -> state.ammoRecovery == null || choice > 0 && state.ammoRecovery == (choice == 1) },
                { choice ->
                    val next = when (choice) {
                        1 -> true
                        2 -> false
                        else -> null
                    }
                    // Choosing the already active value clears the filter. With ammoRecovery true,
                    // choice 1 yields null and choice 2 yields false.
                    state.ammoRecovery = next.takeIf { it != state.ammoRecovery }
                },
                { state.ammoRecoveryEnabled },
                I18n.text("ammo.recoveryHelp"),
                false,
                { state.ammoRecovery }
            )
        }
        // Combined toggles show all property choices in one section without the per-group "all"
        // buttons, with recovery stacked below.
        if (propertyPresentation == PropertyPresentation.COMBINED_TOGGLES) {
            // Drops the leading "all" label of each group and flattens the rest. The flattened
            // flags below use the same order, so choice i here is flags[i], provided each
            // property's choices match its flag pair in count and order.
            val propertyLabels = propertyChoiceLabels.flatMap { it.drop(1) }
            var compactSections: List<FilterSectionLayout.Nodes> = emptyList()
            // compactSections is assigned only inside this measure callback and read by the render
            // callback, so the node must be measured before it is rendered. Rendering first would
            // call first() on an empty list and throw.
            val compactNode = MeasuredCompositeNode("properties") { sectionWidth ->
                compactSections = listOf(
                    FilterSectionLayout.build(
                        "properties", sectionWidth, propertyLabels.size, minWidth(propertyLabels), row, heading,
                        "", 0f, gapInnerWidth, sectionGap, propertiesLayout, UiVisibility.VISIBLE
                    ),
                    recoverySection(sectionWidth)
                )
                FilterSectionLayout.stack(compactSections, sectionGap, 0f)
            }
            sectionNode(PickerSlot.WEAPON_PROPERTIES, compactNode) { side, r ->
                val flags = particleSystems.flatten()
                // A click applies FilterSelection.select within the pair that contains the chosen
                // flag, so only that pair is affected.
                FilterGroupControl.mount(
                    side,
                    compactSections.first().placed(compactNode.tree, r.x, r.y),
                    "properties",
                    "",
                    propertyLabels,
                    { choice -> flags[choice].isEnabled },
                    { choice -> FilterSelection.select(particleSystems.first { flags[choice] in it }, flags[choice]) },
                    { true },
                    "",
                    false,
                    { flags.map(Flag::isEnabled) }
                )
                if (showRecovery && !rangeOwnsRecovery) {
                    renderRecovery(side, compactSections.last(), compactNode.tree, r)
                }
            }
        } else {
            // In the advanced layout each property gets its own titled section with an "all"
            // choice, and recovery is appended last.
            val fullTitles = FilterOptions.weaponProperties.map { I18n.text(it.title) }
            val shortTitles = FilterOptions.weaponProperties.map { I18n.text(it.shortTitle) }
            var advancedSections: List<FilterSectionLayout.Nodes> = emptyList()
            // Property sections exist only while the advanced panel is open, but the recovery
            // section is always appended. advancedSections.last() is therefore always recovery,
            // and advancedSections[index] lines up with particleSystems only while the panel is
            // open. As with the compact node, the list is filled during measurement and must be
            // measured before rendering.
            val advancedNode = MeasuredCompositeNode("advanced") { sectionWidth ->
                val propertySections = if (!state.advancedOpen) emptyList() else propertyChoiceLabels.indices.map { index ->
                    FilterSectionLayout.build(
                        "property-$index", sectionWidth, propertyChoiceLabels[index].size,
                        propertyTracks[index].cellMinimum, row, heading, titles[index],
                        propertyTracks[index].labelWidth, gapInnerWidth, sectionGap, propertiesLayout,
                        UiVisibility.VISIBLE
                    )
                }
                advancedSections = propertySections + recoverySection(sectionWidth)
                FilterSectionLayout.stack(advancedSections, sectionGap, filterHeadingOffset(PickerSlot.WEAPON_PROPERTIES))
            }
            // hasNativeContent is true when the advanced panel is open or a heading offset is
            // reserved; a closed section without a heading passes false.
            sectionNode(
                PickerSlot.WEAPON_PROPERTIES,
                advancedNode,
                state.advancedOpen || filterHeadingOffset(PickerSlot.WEAPON_PROPERTIES) > 0f
            ) { side, r ->
                if (state.advancedOpen) {
                    // Choice 0 is "all": it reads as selected when every flag in the group is
                    // enabled, and clicking it enables every flag. Choice n selects flags[n - 1]
                    // within its pair.
                    particleSystems.forEachIndexed { index, flags ->
                        FilterGroupControl.mount(
                            side,
                            advancedSections[index].placed(advancedNode.tree, r.x, r.y),
                            "property-$index",
                            if (propertiesGroup.shortTitles) shortTitles[index] else fullTitles[index],
                            propertyChoiceLabels[index],
                            { choice -> if (choice == 0) flags.all { it.isEnabled } else flags[choice - 1].isEnabled },
                            { choice ->
                                if (choice == 0) flags.forEach { it.isEnabled = true }
                                else FilterSelection.select(flags, flags[choice - 1])
                            },
                            { true },
                            "",
                            false,
                            { flags.map(Flag::isEnabled) }
                        )
                    }
                    if (showRecovery && !rangeOwnsRecovery) {
                        renderRecovery(side, advancedSections.last(), advancedNode.tree, r)
                    }
                }
            }
        }
        // When the range side owns recovery, damage (unless it sits in the result header), range
        // and the short self-reload labels are built and rendered as one composite section.
        if (rangeOwnsRecovery) {
            val recoveryLabels = listOf(I18n.text("ammo.selfReloadShort"), I18n.text("ammo.noSelfReloadShort"))
            val propertyNode = MeasuredCompositeNode("damageAndRange") { sectionWidth ->
                CombinedRangeLayout(
                    metrics,
                    recoveryLabels,
                    recoveryVisibility,
                    headerDamage,
                    recoveryColumns
                )(sectionWidth)
            }
            // With damage in the header, the composite goes into the range slot and omits damage;
            // otherwise it occupies the damage slot and includes damage.
            sectionNode(
                if (headerDamage) PickerSlot.RANGE else PickerSlot.DAMAGE_TYPE,
                propertyNode
            ) { side, r ->
                RangeRowRenderer(
                    propertyNode, metrics, state, headerDamage, showRecovery,
                    recoveryColumns, recoveryVisibility, recoveryLabels
                )(side, r)
            }
        } else {
            // The zero-height node is only a placeholder. In this branch damage and range are not
            // combined, so sectionNode swaps it for a measured damage grid and the cells come from
            // that grid.
            sectionNode(
                PickerSlot.DAMAGE_TYPE,
                LayoutNode("damage", 0f)
            ) { side, r ->
                headingFor(PickerSlot.DAMAGE_TYPE, side, r, I18n.text("damage.title"))
                renderDamage(side, measuredGroups.getValue(PickerSlot.DAMAGE_TYPE).placedCells(r.x, r.y))
            }
            // Range height is one row plus padding, or one row with compact metrics. A row of 24
            // and padding of 6 give 30, plus any heading offset.
            val rangeHeight = metrics.rowHeight + if (metrics.compact) 0f else metrics.padding
            val range = MeasuredCompositeNode("range") { sectionWidth ->
                RangeGeometryLayout(metrics, rangeHeight, spec, sectionHeadingAllowance)(sectionWidth)
            }
            sectionNode(
                PickerSlot.RANGE,
                range
            ) { side, r ->
                headingFor(PickerSlot.RANGE, side, r, I18n.text("range.title"))
                RangeControlRenderer(range, state, metrics, spec, sectionHeadingAllowance)(side, r)
            }
        }
        // The source tree grows with weight 1 above the results and with the configured grow
        // weight in a sidebar.
        val sourceFlex = if (spec.filtersAboveResults) 1f else LayoutDefinitions.sourceTreeGrowWeight
        widgets[PickerSlot.MOD_SOURCE] = SourceTreeWidget(
            LayoutNode(
                "source",
                filterHeadingOffset(PickerSlot.MOD_SOURCE) + sourceMinimum,
                style = LayoutStyle(flexGrow = sourceFlex)
            ),
            spec.group(PickerSlot.MOD_SOURCE)?.dividerBefore ?: false,
            state,
            metrics,
            sources,
            sourceRows
        ) { r ->
            val side = this
            headingFor(PickerSlot.MOD_SOURCE, side, r, I18n.text("source.title"))
            val treeTop = filterHeadingOffset(PickerSlot.MOD_SOURCE)
            // The tree sits below the heading offset and never gets less than its minimum height,
            // even if the rect is shorter. Any change in the tree requests a results update.
            SourceChoices.mount(
                side,
                dialog,
                LayoutRect(r.x, r.y + treeTop, r.width, max(sourceMinimum, r.height - treeTop)),
                state,
                sources,
                sourceRows,
                metrics,
                gapInnerWidth
            ) { PickerIntegration.requestResultsUpdate(dialog, state) }
        }
        // Panels receive widgets in the spec's group order, and groups whose slot has no widget
        // are skipped.
        spec.filterGroups(PickerSlot.RAIL).forEach { renderedGroup ->
            widgets[renderedGroup.slot]?.let(panel::add)
        }
        spec.filterGroups(PickerSlot.FIXED_FILTERS).forEach { renderedGroup ->
            widgets[renderedGroup.slot]?.let(fixedPanel::add)
        }
        // The fixed panel is measured only when filters are above the results, and its content
        // height feeds the plan.
        val fixedFiltersMeasurement = if (spec.filtersAboveResults) {
            fixedPanel.measureFixed(sidebarWidth)
        } else null
        // The plan places the header, list, rail and fixed filters. Frame height minus inner
        // height is the chrome outside the inner panel, and the "Maximum" height mode is matched
        // ignoring case.
        val plan = PickerLayoutPlan.measure(
            rootMeasure,
            spec,
            geometry,
            toolbar,
            left,
            resultTop,
            0f,
            PickerResultRhythm.headerHeight(metrics),
            metrics.contentGap,
            fixedFiltersMeasurement?.contentHeight,
            frame.height - frame.innerHeight,
            RefitSettings.pickerHeightMode.equals("Maximum", ignoreCase = true)
        )
        val header = plan.bounds(PickerSlot.RESULT_HEADER)
        val listBounds = plan.bounds(PickerSlot.RESULT_LIST)
        // The rail is measured only when the plan has rail bounds; the rail ports below require
        // this measurement.
        val railMeasurement = plan.optionalBounds(PickerSlot.RAIL)?.let {
            panel.measureRail(it.width, it.height)
        }
        PickerDiagnostics.dumpPlan(
            frame,
            spec,
            plan,
            fixedFiltersMeasurement,
            railMeasurement
        )
        // Width reserved for damage in the result header. It is zero without header damage, the
        // icon demand when icons are on, and otherwise the button widths plus gaps; four buttons
        // of 50 with a gap of 4 give 212.
        val headerDamageWidth = when {
            !headerDamage -> 0f
            DamageIcons.enabled(metrics) ->
                DamageIcons.demand(metrics, header.width, row, damage.size).width
            else -> {
                val buttonWidths = Typography.measureCheckboxButtons(damageTitles, row)
                buttonWidths.sum() + gapInnerWidth * (damageTitles.size - 1)
            }
        }
        // The header damage grid exists only with header damage, and the damage port below
        // requires it; it is measured and arranged at the origin, as its cells are read from it.
        val headerDamageGrid = if (headerDamage) {
            DamageIcons.buildGrid(metrics, headerDamageWidth, row, damage.size).also {
                it.node.measure(headerDamageWidth)
                it.node.arrange(0f, 0f, headerDamageWidth)
            }
        } else null
        val headerCells = PickerResultRhythm.headerCells(header, gapInnerWidth, headerDamageWidth)
        val contentTop = listBounds.y
        // The assembly's commands are available while the picker accepts page commands, and every
        // port below is registered on it.
        val arrangement = PickerPageAssembly(host, dialog, PagePredicate(dialog))
        // The result list gets the plan's list bounds shifted into dialog coordinates.
        arrangement.resultViewport = frame.list to listBounds.copy(x = listBounds.x + innerLeft, y = listBounds.y + innerTop)
        // The appearance values are passed in the inputs of the chrome and header ports: colour
        // style, locale, the three fonts and the metrics.
        val appearance = listOf(
            RefitSettings.colorStyle,
            I18n.locale,
            Typography.font("filter"),
            Typography.font("button"),
            Typography.font("heading"),
            metrics
        )

        // Converts layout coordinates into positions inside the current host. On the dialog
        // contentX is 0, so x becomes x plus innerLeft. Inside a port whose projected x is 112,
        // with innerLeft 12, a control at layout x 100 lands at 100 + 12 - 112 = 0.
        fun hostX(x: Float) = x + innerLeft - contentX
        fun hostY(y: Float) = y + innerTop - contentY

        // Creates a heading-height overlay holding one paragraph, attached to the current host and
        // positioned through hostX and hostY.
        fun label(text: String, x: Float, y: Float, width: Float): CustomPanelAPI =
            attachOverlay(contentHost, width, heading) { _ ->
                val tip = createUIElement(width, heading, false)
                NativeControls.paragraph(tip, text, "heading")
                addUIElement(tip).inTL(0f, 0f)
            }.also { it.position.inTL(hostX(x), hostY(y)) }

        // Creates a FilterRow on the current host with the current qualification and active
        // checks, records it in preparedControls so the enclosing port owns it, and positions it.
        // The default refresh reports an enhanced-filter change.
        fun filterRow(
            x: Float,
            y: Float,
            width: Float,
            height: Float = row,
            requestRefresh: () -> Unit = { NativePicker.requestEnhancedFiltersChanged(dialog) }
        ) = FilterRow(
            contentHost,
            width,
            height,
            dialog,
            requestRefresh = requestRefresh,
            canInteract = contentQualification,
            contentActive = contentActive
        ).also {
            preparedControls.add(it)
            it.panel.position.inTL(hostX(x), hostY(y))
        }

        // Mounts published controls on the port surface and restores the dialog as host afterwards.
        fun chromePort(
            key: String,
            bounds: LayoutRect,
            contentRevision: Long? = null,
            inputs: PickerPageAssembly.ContentInputs? = null,
            publish: () -> Unit
        ) {
            val projectedBounds = bounds.copy(x = bounds.x + innerLeft, y = bounds.y + innerTop)
            // Inside the port callback, the shared context points at the port surface and
            // preparedControls is swapped for a fresh list. Only the controls that publish creates
            // are grouped into this port's lease, sized to the projected height. The finally block
            // restores the previous list and the dialog defaults even if publish throws.
            arrangement.qualifiedPort(key, projectedBounds, contentRevision, inputs) { surface, qualification, active ->
                contentQualification = qualification
                contentActive = active
                contentHost = surface
                contentX = projectedBounds.x
                contentY = projectedBounds.y
                val previous = preparedControls
                preparedControls = mutableListOf()
                try {
                    publish()
                    UiContentLease.group(projectedBounds.height, preparedControls)
                } finally {
                    preparedControls = previous
                    contentHost = host
                    contentX = 0f
                    contentY = 0f
                    contentQualification = { true }
                    contentActive = { true }
                }
            }
        }

        // Creates the search field inside a filter row at the row's origin. Its reset action is
        // stored on the session, where the clear button looks it up. The row's retained resource
        // clears that action on release, but only if it is still the same action by identity, so a
        // newer editor's reset survives.
        fun publishEditor(): Pair<FilterRow, SearchControl> {
            val group = filterRow(searchBox.x, searchBox.y, searchBox.width)
            val searchControl = SearchControl(
                group.panel,
                searchBox.width,
                row,
                state.input,
                { PickerIntegration.clearFilters(dialog) },
                host,
                focusPeers = listOf(state.sourceBrowse.editor),
                metrics = metrics,
                canInteract = { group.treeQualified() },
                contentActive = { group.treeContentActive() },
                changed = { PickerIntegration.requestResultsUpdate(dialog, state) }
            )
            searchControl.panel.position.inTL(0f, 0f)
            val resetAction = searchControl.resetAction
            session.panelReset = resetAction
            group.retainResource("picker-panel-reset") {
                if (session.panelReset === resetAction) session.panelReset = null
            }
            return group to searchControl
        }

        // actionIndex starts at 1 because cell 0 is the search field, and it advances in the order
        // the cells were added to searchRow.
        fun publishSearchActions() {
            var actionIndex = 1
            if (spec.sourceIsToggle) {
                val sourceToggleBounds = searchRow[actionIndex++]
                // The source toggle requests a presentation refresh rather than a filter change.
                // sourcePanelOpen decides whether the rail is shown, so toggling it changes the
                // geometry.
                val toggleRow = filterRow(
                    sourceToggleBounds.x,
                    sourceToggleBounds.y,
                    sourceToggleBounds.width
                ) { PickerIntegration.requestPresentationRefresh(dialog) }
                toggleRow.renderButton(
                    LayoutRect(0f, 0f, sourceToggleBounds.width, row),
                    FilterRow.ButtonSpec(
                        text = sourceText,
                        selected = state.sourcePanelOpen,
                        selectedState = { state.sourcePanelOpen }
                    ),
                    onClick = { state.sourcePanelOpen = !state.sourcePanelOpen }
                )
            }
            val groupsBounds = searchRow[actionIndex++]
            // The groups button is mounted directly on the current host rather than through
            // filterRow, so it is added to preparedControls and positioned here by hand.
            val groupsButton = ItemGroupControl.mount(
                contentHost,
                frame.dialog,
                dialog,
                ItemGroupKind.WEAPON,
                state,
                groupsBounds.width,
                row,
                canInteract = contentQualification,
                contentActive = contentActive,
                changed = { NativePicker.requestEnhancedFiltersChanged(dialog) }
            )
            preparedControls.add(groupsButton)
            groupsButton.panel.position.inTL(hostX(groupsBounds.x), hostY(groupsBounds.y))
            // The clear button reuses the stored panel reset. checkNotNull throws if no editor has
            // stored one, so the editor must be published before this toolbar.
            val clearBounds = searchRow[actionIndex]
            val clearRow = filterRow(clearBounds.x, clearBounds.y, clearBounds.width)
            clearRow.renderActionButton(
                LayoutRect(0f, 0f, clearBounds.width, row),
                FilterRow.ButtonSpec(clearText, tooltip = I18n.text("filters.clearTooltip")),
                checkNotNull(session.panelReset)
            )
        }

        fun publishFavorite() {
            // The favorite counts as saved only when there is a slot key and a reference weapon
            // and that pair is a favorite. The title, tooltip, selection and enabled state all
            // read it live.
            fun favoriteSaved(): Boolean {
                val slot = state.favoriteSlotKey ?: return false
                val itemId = state.similarityReference?.weaponId ?: return false
                return FavoriteWeapons.isFavorite(slot, itemId)
            }
            fun favoriteTitle() = I18n.text(if (favoriteSaved()) "favorites.remove" else "favorites.add")
            fun favoriteHelp() = I18n.text(
                if (favoriteSaved()) "favorites.removeTooltip" else "favorites.saveTooltip",
                "weapon" to (state.similarityReference?.weaponName ?: I18n.text("weapon.none"))
            )

            // The "current weapon" label is added only when headings are visible in full chrome.
            // The button is shifted down by toolbarHeadingAllowance, which is zero outside full
            // chrome.
            if (metrics.sectionHeadingsVisible && spec.toolbarScope == ToolbarScope.FULL_CHROME) {
                label(I18n.text("toolbar.currentWeapon"), favoriteBounds.x, favoriteBounds.y, favoriteBounds.width)
            }
            val favoriteRow = filterRow(
                favoriteBounds.x,
                favoriteBounds.y + toolbarHeadingAllowance,
                favoriteBounds.width
            )
            // The button toggles the favorite for the current slot and reference weapon. Its
            // invalidation pair changes whenever either of them changes.
            favoriteRow.renderButton(
                LayoutRect(0f, 0f, favoriteBounds.width, row),
                FilterRow.ButtonSpec(
                    text = favoriteTitle(),
                    selected = favoriteSaved(),
                    tooltip = favoriteHelp(),
                    selectedState = ::favoriteSaved,
                    enabledState = {
                        state.favoriteSlotKey != null && state.similarityReference != null
                    },
                    tooltipState = ::favoriteHelp,
                    textState = ::favoriteTitle,
                    commandKey = {
                        state.favoriteSlotKey to state.similarityReference?.weaponId
                    }
                ),
                onClick = {
                    val slot = state.favoriteSlotKey
                    val itemId = state.similarityReference?.weaponId
                    if (slot != null && itemId != null) {
                        FavoriteWeapons.setFavorite(slot, itemId, !favoriteSaved())
                    }
                }
            )
        }

        fun publishPriorities() {
            // "Similar first" applies only when a reference weapon exists and WeaponSimilarity
            // supports its type. Otherwise the tooltip switches to the unsupported-reference text.
            fun priorityComparable(): Boolean {
                val reference = state.similarityReference ?: return false
                return WeaponSimilarity.supportsCombatType(reference.type?.name)
            }
            fun priorityReferenceTooltip(): String {
                val reference = state.similarityReference
                val detail = if (reference == null || priorityComparable()) {
                    "priority.referenceTooltip"
                } else {
                    "priority.unsupportedReferenceTooltip"
                }
                val base = I18n.text(detail, "weapon" to (reference?.weaponName ?: I18n.text("weapon.none")))
                return "$base\n${I18n.text("upgrade.legend")}"
            }

            if (metrics.sectionHeadingsVisible && spec.toolbarScope == ToolbarScope.FULL_CHROME) {
                label(I18n.text("toolbar.listPriority"), priorityBounds.x, priorityBounds.y, priorityBounds.width)
            }
            val priorityRow = filterRow(
                priorityBounds.x,
                priorityBounds.y + toolbarHeadingAllowance,
                priorityBounds.width
            )
            // Three cells in three columns put the priorities on one row. The grid is measured and
            // arranged at the origin because its cells are placed inside priorityRow, which itself
            // sits at priorityBounds.
            val priorityGeometry = metrics.buttonGridGeometry(
                "weaponPriorities",
                3,
                3,
                row
            )
            priorityGeometry.node.measure(priorityBounds.width)
            priorityGeometry.node.arrange(0f, 0f, priorityBounds.width)
            val priorityCells = priorityGeometry.cells()
            // Full chrome uses the full labels; every other toolbar scope uses the short ones.
            val priorityLabels = if (spec.toolbarScope == ToolbarScope.FULL_CHROME) listOf(
                I18n.text("priority.similar"),
                I18n.text("priority.sameSize"),
                I18n.text("groups.priority")
            ) else listOf(
                I18n.text("priority.similarShort"),
                I18n.text("priority.sameSizeShort"),
                I18n.text("groups.priorityShort")
            )
            // The button order is similar, same size, group, and the click handler's indices 0, 1
            // and 2 follow that order.
            FilterGroupControl.render(
                priorityRow,
                priorityCells,
                listOf(
                    FilterRow.ButtonSpec(
                        priorityLabels[0],
                        state.similarWeapons.isEnabled && priorityComparable(),
                        selectedState = { state.similarWeapons.isEnabled && priorityComparable() },
                        selectionGroup = "similar",
                        enabledState = ::priorityComparable,
                        tooltipState = ::priorityReferenceTooltip
                    ),
                    FilterRow.ButtonSpec(
                        priorityLabels[1],
                        state.sameSizeFirst,
                        tooltip = I18n.text("priority.sameSizeTooltip"),
                        selectedState = { state.sameSizeFirst },
                        selectionGroup = "size_priority"
                    ),
                    FilterRow.ButtonSpec(
                        priorityLabels[2],
                        state.presentation.groupFirst,
                        tooltip = I18n.text("groups.priorityTooltip"),
                        selectedState = { state.presentation.groupFirst },
                        selectionGroup = "group_priority"
                    )
                ),
                {
                    listOf(
                        state.similarWeapons.isEnabled,
                        state.sameSizeFirst,
                        state.presentation.groupFirst
                    )
                }
            ) { selectedPriority ->
                when (selectedPriority) {
                    // Each toggle is persisted first, and the state changes only if
                    // ItemGroups.setPriority reports it saved, so a failed write leaves the button
                    // as it was. With diagnostics on, the outcome is logged.
                    0 -> {
                        val nextEnabled = !state.similarWeapons.isEnabled
                        val saved = ItemGroups.setPriority(
                            ItemGroupKind.WEAPON,
                            nextEnabled,
                            ItemPriority.SIMILAR_FIRST
                        )
                        if (saved) state.similarWeapons.isEnabled = nextEnabled
                        if (RefitSettings.dumpUiDiagnostics) {
                            RFDebugLog.diagnostic(
                                "weapon_priority",
                                "weapon",
                                RFDebugLog.lifecycle(dialog, "weapon"),
                                null,
                                "save",
                                if (saved) "success" else "failure",
                                if (saved) null else "write_failed",
                                mapOf("priority" to "similarFirst", "enabled" to nextEnabled)
                            )
                        }
                    }
                    1 -> {
                        val nextEnabled = !state.sameSizeFirst
                        val saved = ItemGroups.setPriority(
                            ItemGroupKind.WEAPON,
                            nextEnabled,
                            ItemPriority.SAME_SIZE_FIRST
                        )
                        if (saved) state.sameSizeFirst = nextEnabled
                        if (RefitSettings.dumpUiDiagnostics) {
                            RFDebugLog.diagnostic(
                                "weapon_priority",
                                "weapon",
                                RFDebugLog.lifecycle(dialog, "weapon"),
                                null,
                                "save",
                                if (saved) "success" else "failure",
                                if (saved) null else "write_failed",
                                mapOf("priority" to "sameSizeFirst", "enabled" to nextEnabled)
                            )
                        }
                    }
                    // The group priority uses the setPriority overload without an ItemPriority and
                    // logs under the item_groups category.
                    2 -> {
                        val nextEnabled = !state.presentation.groupFirst
                        val saved = ItemGroups.setPriority(ItemGroupKind.WEAPON, nextEnabled)
                        if (saved) state.presentation.groupFirst = nextEnabled
                        if (RefitSettings.dumpUiDiagnostics) {
                            RFDebugLog.diagnostic(
                                "item_groups",
                                "weapon",
                                RFDebugLog.lifecycle(dialog, "weapon"),
                                null,
                                "priority",
                                if (saved) "success" else "failure",
                                if (saved) null else "write_failed",
                                mapOf("enabled" to nextEnabled)
                            )
                        }
                    }
                }
            }
        }

        fun publishHeader() {
            // Zero matches show the empty-results text instead of a count.
            val text = if (matches == 0) I18n.text("results.emptyWeapons") else
                I18n.text("results.weaponCount", "count" to matches)
            label(
                text,
                headerCells.count.x,
                PickerResultRhythm.labelTop(headerCells.count, heading),
                headerCells.count.width
            )
        }

        val editorBounds = searchBox.copy(x = searchBox.x + innerLeft, y = searchBox.y + innerTop)
        // Uses the same context swap as chromePort, but the callback's value is publishEditor's
        // row and search control rather than a lease group.
        arrangement.editorPort("picker.weapon.editor", editorBounds) { surface, qualification, active ->
            contentQualification = qualification
            contentActive = active
            contentHost = surface
            contentX = editorBounds.x
            contentY = editorBounds.y
            val previous = preparedControls
            preparedControls = mutableListOf()
            try {
                publishEditor()
            } finally {
                preparedControls = previous
                contentHost = host
                contentX = 0f
                contentY = 0f
                contentQualification = { true }
                contentActive = { true }
            }
        }
        // The toolbar port spans from the first action cell to the end of the row: all cells after
        // the search field plus the gaps between them. With four cells that is three widths and
        // two gaps, hence size minus 2. The row always has at least three cells, so index 1
        // exists.
        val firstAction = searchRow[1]
        chromePort(
            "picker.weapon.toolbar",
            LayoutRect(
                firstAction.x,
                firstAction.y,
                searchRow.drop(1).sumOf { it.width.toDouble() }.toFloat() + gapInnerWidth * (searchRow.size - 2),
                row
            ),
            inputs = PickerPageAssembly.ContentInputs(emptyList(), appearance)
        ) { publishSearchActions() }
        chromePort(
            "picker.weapon.favorite",
            favoriteBounds,
            inputs = PickerPageAssembly.ContentInputs(emptyList(), appearance)
        ) { publishFavorite() }
        chromePort(
            "picker.weapon.priorities",
            priorityBounds,
            inputs = PickerPageAssembly.ContentInputs(emptyList(), appearance)
        ) { publishPriorities() }
        // The header damage port exists only when the header has a leading cell. It builds its own
        // FilterRow on the port surface and requires headerDamageGrid, so a leading cell without
        // header damage would throw.
        headerCells.leading?.let { bounds ->
            arrangement.contentPort(
                "picker.weapon.damage",
                bounds.copy(x = bounds.x + innerLeft, y = bounds.y + innerTop),
                inputs = PickerPageAssembly.ContentInputs(emptyList(), appearance),
                build = PickerPageAssemblyQualifiedPort { surface, qualification, active ->
                    val damageRow = FilterRow(
                        surface,
                        surface.position.width,
                        surface.position.height,
                        dialog,
                        requestRefresh = { NativePicker.requestEnhancedFiltersChanged(dialog) },
                        canInteract = qualification,
                        contentActive = active
                    )
                    renderDamage(damageRow, requireNotNull(headerDamageGrid).cells())
                    damageRow
                }
            )
        }
        // The count port's inputs add the list and the match count to the appearance values.
        chromePort(
            "picker.weapon.count",
            headerCells.count,
            inputs = PickerPageAssembly.ContentInputs(listOf(frame.list), listOf(matches) + appearance)
        ) { publishHeader() }
        // The sort control mounts on its own surface and receives the shared popups list; the
        // sort-availability flag is part of its inputs.
        arrangement.contentPort(
            "picker.weapon.sort",
            headerCells.sort.copy(x = headerCells.sort.x + innerLeft, y = headerCells.sort.y + innerTop),
            inputs = PickerPageAssembly.ContentInputs(
                emptyList(),
                appearance + ValueBordersIntegration.sortAvailable
            ),
            build = SortContent(dialog, state, host, metrics, popups)
        )
        // The empty explanation appears only when the sum of matches and actions is zero and the
        // list is the frame's last original list. It sits at the top of the list bounds at heading
        // height.
        if (matches + actions == 0 && frame.listIsLastOriginal()) {
            val explanation = PickerResultRhythm.emptyExplanation(listBounds.copy(y = contentTop))
            chromePort(
                "picker.weapon.empty",
                explanation.copy(height = heading),
                inputs = PickerPageAssembly.ContentInputs(listOf(frame.list), listOf(emptyExplanation) + appearance)
            ) {
                label(emptyExplanation, explanation.x, PickerResultRhythm.labelTop(explanation, heading), explanation.width)
            }
        }
        // sidebarSurface and sidebarRoots are filled when the fixed or rail content is created.
        // The finish callback captures these variables by reference, so it sees whatever has been
        // set by the time it runs.
        val sidebarSurface = Ref.ObjectRef<UIComponentAPI?>()
        val sidebarRoots = mutableListOf<UIComponentAPI>()
        if (state.filtersVisible) {
            // Above the results, the fixed filters always get a port. The rail is added only while
            // the source panel is open, and its surfaces go into sidebarRoots instead of
            // sidebarSurface.
            if (spec.filtersAboveResults) {
                val bounds = plan.bounds(PickerSlot.FIXED_FILTERS)
                val projectedFixed = bounds.copy(x = bounds.x + innerLeft, y = bounds.y + innerTop)
                val fixedMeasuredTree = requireNotNull(fixedFiltersMeasurement)
                arrangement.contentPort(
                    "picker.weapon.fixed",
                    projectedFixed,
                    build = fixedPanel.retainedContent(
                        fixedMeasuredTree,
                        SidebarSurfaceSaver(sidebarSurface),
                        FixedPanelPreparation(bounds, dialog, fixedPanel, fixedMeasuredTree)
                    )
                )
                if (state.sourcePanelOpen) {
                    val railBounds = plan.bounds(PickerSlot.RAIL)
                    val projectedRail = railBounds.copy(x = railBounds.x + innerLeft, y = railBounds.y + innerTop)
                    val measuredRail = requireNotNull(railMeasurement)
                    arrangement.contentPort(
                        "picker.weapon.rail",
                        projectedRail,
                        build = panel.retainedContent(
                            measuredRail,
                            { sidebarRoots.add(it) },
                            SourceRailPreparation(measuredRail, panel, dialog)
                        )
                    )
                }
            } else {
                // In a sidebar layout the rail holds all the filters and its surface becomes
                // sidebarSurface. requireNotNull needs the rail measurement taken from the plan
                // above.
                val railBounds = plan.bounds(PickerSlot.RAIL)
                val projectedRail = railBounds.copy(x = railBounds.x + innerLeft, y = railBounds.y + innerTop)
                val measuredRail = requireNotNull(railMeasurement)
                arrangement.contentPort(
                    "picker.weapon.rail",
                    projectedRail,
                    build = panel.retainedContent(
                        measuredRail,
                        SidebarSurfaceSaver(sidebarSurface),
                        SourceRailPreparation(measuredRail, panel, dialog)
                    )
                )
            }
        }
        // The result carries the column count, the plan and the assembly. Its callback hands
        // everything collected here, including popups and the sidebar surfaces, to
        // PickerIntegration.finishArrangement.
        return PickerPageArrangement(
            geometry.columns,
            plan,
            arrangement
        ) { mounted ->
            PickerIntegration.finishArrangement(
                mounted,
                arrangement,
                frame,
                plan,
                geometry,
                sidebarSurface,
                host,
                popups,
                sidebarRoots,
                spec
            )
        }
    }

    /**
     * Computes an action button's width for this text by passing its filter-font measurement, the
     * row height and the reserved label width to PickerChromeLayout.actionButtonWidth.
     */
    private fun String.measuredButtonWidth(row: Float) =
        calvavo.ui.layout.PickerChromeLayout.actionButtonWidth(
            calvavo.ui.style.Typography.measure(this, "filter"),
            row,
            calvavo.ui.layout.LayoutDefinitions.buttonLabelReservedWidth
        )
}
