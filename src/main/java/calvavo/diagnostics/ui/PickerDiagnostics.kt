/*
 * Writes diagnostic events for the weapon and wing picker dialog while
 * RefitSettings.dumpUiDiagnostics is on, and does nothing otherwise. Callers report each step of a
 * dialog's life, from discovery through measurement, attach, render, first input and reachability
 * changes to close. Per-dialog flags in LifecycleState make each transition log once and let close
 * write a summary with a single final reason. Layout, plan, toolbar and theme dumps are
 * deduplicated through weak maps keyed by the dialog panel. dumpPlan registers a geometry
 * contract; registerSourceSidebar extends it, and the first completed render and later
 * modifier-key changes project it to screen space. closed always flushes timings and clears the
 * per-dialog maps.
 */
package calvavo.diagnostics.ui

import com.fs.starfarer.api.input.InputEventAPI
import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI

import java.awt.Color
import java.lang.ref.WeakReference
import java.util.WeakHashMap

import org.lwjgl.input.Keyboard

import calvavo.api.search.FilterLayout
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.features.picker.NativePicker
import calvavo.game.ui.GameAccess
import calvavo.game.ui.getChildrenCopy
import calvavo.game.ui.getParent
import calvavo.geometry.LayoutRect
import calvavo.ui.controls.PanelLayoutMeasurement
import calvavo.ui.input.CtrlState
import calvavo.ui.input.DetailKeyBinding
import calvavo.ui.input.UiSurfacePart
import calvavo.ui.layout.CatalogLayout
import calvavo.ui.layout.LayoutDegradationDecision
import calvavo.ui.layout.PickerChromeGeometry
import calvavo.ui.layout.PickerLayoutPlan
import calvavo.ui.layout.PickerLayoutSpec
import calvavo.ui.layout.PickerSlot
import calvavo.ui.layout.PickerToolbarGeometry
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.layout.ToolbarScope
import calvavo.ui.layout.ToolbarSpan
import calvavo.ui.style.NativeItemStyle
import calvavo.ui.style.UiPalette

/**
 * Holds no instance state: everything lives in the private weak maps below, keyed by the dialog
 * panel. An entry can therefore outlive a dialog only while that panel is still reachable from
 * somewhere else.
 */
internal object PickerDiagnostics {

    /**
     * Logs how the toolbar rows were arranged, once per dialog. spans pairs each slot with its
     * span, and toolbar.row(slot) gives that row's bounds.
     */
    fun dumpToolbar(
        frame: NativePicker.Frame,
        scope: ToolbarScope,
        chrome: PickerChromeGeometry,
        toolbar: PickerToolbarGeometry,
        spans: List<Pair<PickerSlot, ToolbarSpan>>
    ) {
        // The put both records the dump and tests it, because WeakHashMap.put returns the previous
        // value. A non-null result means this dialog was already dumped. The || short-circuits, so
        // nothing is recorded while diagnostics are off, and turning them on later still produces
        // one dump.
        if (!RefitSettings.dumpUiDiagnostics || dumpedToolbars.put(frame.dialog, true) != null) return
        val panel = panelKind(frame.dialog)
        RFDebugLog.diagnostic(
            "picker_toolbar", panel, RFDebugLog.lifecycle(frame.dialog, panel), "search_row", "arrange", "success",
            fields = linkedMapOf(
                "scope" to scope.name,
                "chromeWidth" to chrome.fullWidth,
                "resultsX" to chrome.resultsX,
                "resultsWidth" to chrome.resultsWidth,
                "rows" to spans.map { (slot, span) ->
                    linkedMapOf(
                        "slot" to slot.name, "span" to span.name, "bounds" to dumpToolbarRect(toolbar.row(slot))
                    )
                },
                "railTopFromToolbar" to toolbar.firstResultsRowTop
            )
        )
    }

    /**
     * Logs the compiled grid of one filter section each time it is called, with no deduplication.
     * A failure while reading the section is swallowed by runCatching.
     */
    internal fun filterTracks(
        frame: NativePicker.Frame,
        group: String,
        section: CatalogLayout.FilterSection,
        cellMinimum: Float,
        labelWidth: Float,
        gap: Float,
        layout: FilterLayout
    ) {
        if (!RefitSettings.dumpUiDiagnostics) return
        runCatching {
            // Each button here is a cell rectangle. Columns and rows are counted from distinct x
            // and y positions. For example, six cells at x 0, 50, 100 and y 0, 20 give 3 columns
            // and 2 rows.
            val cells = section.buttons
            val panel = panelKind(frame.dialog)
            RFDebugLog.diagnostic(
                "picker_filter_tracks", panel, RFDebugLog.lifecycle(frame.dialog, panelKind(frame.dialog)), group, "arrange",
                "success", "compiled_cells", mapOf(
                    "space" to "compiled_filter_local",
                    "sectionWidth" to section.bounds.width,
                    "titlePlacement" to layout.titlePlacement.name,
                    "titleAppearance" to layout.titleAppearance.name,
                    "titleVisibility" to layout.titleVisibility.name,
                    "gridTracks" to layout.tracks.toString(),
                    "titleTrack" to layout.titleTrack,
                    "cellSizing" to layout.cellSizing.name,
                    "labelWidth" to labelWidth,
                    "cellMinimum" to cellMinimum,
                    "gap" to gap,
                    "columns" to cells.map { it.x }.distinct().size,
                    "rows" to cells.map { it.y }.distinct().size,
                    "cellWidths" to cells.map { it.width },
                    "choiceCount" to cells.size,
                    "fontRole" to "filter",
                    "fontResource" to calvavo.ui.style.Typography.font("filter")
                )
            )
        }
    }

    /**
     * Writes one layout dump per dialog, timed under UiPerformance so the cost of the diagnostic
     * itself shows up in the performance data.
     */
    fun dumpLayout(frame: NativePicker.Frame) {
        if (!RefitSettings.dumpUiDiagnostics || dumpedLayouts.put(frame.dialog, true) != null) return
        val panel = panelKind(frame.dialog)
        UiPerformance.measure(
            frame.dialog, panel, UiPerformance.Operation.PICKER_LAYOUT_DIAGNOSTICS
        ) { DumpLayoutAction(frame, panel)() }
    }

    /**
     * Runs on every layout pass. It always refreshes the geometry contract, but writes the plan
     * log only once per dialog. fixed and rail are the optional scroll measurements of the
     * fixed-filter area and the sidebar.
     */
    fun dumpPlan(
        frame: NativePicker.Frame,
        spec: PickerLayoutSpec,
        plan: PickerLayoutPlan,
        fixed: PanelLayoutMeasurement? = null,
        rail: PanelLayoutMeasurement? = null
    ) {
        if (!RefitSettings.dumpUiDiagnostics) return
        val panel = panelKind(frame.dialog)
        val chrome = plan.chrome
        val metrics = ResponsiveMetrics.forScreen(frame.width, frame.height)
        // Names the regions whose measurements need scrolling. For example, a fixed measurement
        // with scrollRequired true and a null rail give {"fixed_filters"}.
        // LayoutDegradationDecision uses this set to report contentScrollRequired and
        // scrollRegions.
        val overflow = buildSet {
            if (fixed?.scrollRequired == true) add("fixed_filters")
            if (rail?.scrollRequired == true) add("rail")
        }
        val degradation = LayoutDegradationDecision.from(chrome, metrics.sectionHeadingsVisible, overflow)
        // Replaces the whole contract on each call, so a later plan discards any sidebar
        // registration. registerSourceSidebar must run after the dumpPlan that belongs to the same
        // layout. The root registration has no planned bounds; the result list uses the plan's
        // RESULT_LIST rectangle, relative to the host.
        geometry[frame.dialog] = GeometryContract(
            WeakReference(frame.inner),
            mutableListOf(
                GeometryRegistration("picker.root", null, WeakReference(frame.inner)),
                GeometryRegistration(
                    "picker.result_list",
                    plan.bounds(PickerSlot.RESULT_LIST),
                    WeakReference(frame.list)
                )
            ),
            plan.diagnosticConstraints(false)
        )
        // The deduplication check comes after the contract update on purpose, so render and
        // modifier dumps always see the latest plan even though this log is written only once.
        if (dumpedPlans.put(frame.dialog, true) != null) return
        RFDebugLog.diagnostic(
            "picker_layout_plan", panel, RFDebugLog.lifecycle(frame.dialog, panel), null, "arrange", "success",
            fields = linkedMapOf(
                "preset" to spec.id,
                "flow" to spec.resultFlowSlots.map { it.name },
                "railWidthContract" to "content-demand-plus-native-reserve",
                "damageInResultHeader" to spec.damageInResultHeader,
                "railContentReserve" to if (rail != null) calvavo.ui.layout.SidebarLayout.stableContentReserve() else null,
                "filterPresentation" to spec.filterGroups(PickerSlot.RAIL).map {
                    linkedMapOf(
                        "slot" to it.slot.name, "heading" to it.heading, "dividerBefore" to it.dividerBefore
                    )
                },
                "slots" to plan.slotBounds.map { (slot, bounds) ->
                    linkedMapOf(
                        "slot" to slot.name,
                        "bounds" to dumpPlanRect(bounds)
                    )
                },
                "toolbar" to dumpPlanRect(plan.optionalBounds(PickerSlot.TOOLBAR)),
                "fixed" to dumpPlanRect(plan.optionalBounds(PickerSlot.FIXED_FILTERS)),
                "header" to dumpPlanRect(plan.optionalBounds(PickerSlot.RESULT_HEADER)),
                "list" to dumpPlanRect(plan.optionalBounds(PickerSlot.RESULT_LIST)),
                "rail" to dumpPlanRect(plan.optionalBounds(PickerSlot.RAIL)),
                "overlay" to dumpPlanRect(plan.optionalBounds(PickerSlot.DETAIL_OVERLAY)),
                "degradation" to linkedMapOf(
                    "availableWidth" to degradation.availableWidth,
                    "railPresent" to degradation.railPresent,
                    "requestedColumns" to degradation.requestedColumns,
                    "actualColumns" to degradation.actualColumns,
                    "columnsReduced" to degradation.columnsReduced,
                    "railWidthClamped" to degradation.railWidthClamped,
                    "resultsWidthClamped" to degradation.resultsWidthClamped,
                    "headingsHidden" to degradation.headingsHidden,
                    "contentScrollRequired" to degradation.contentScrollRequired,
                    "scrollRegions" to degradation.scrollRegions.sorted(),
                    "steps" to degradation.steps,
                    "failureReason" to degradation.failureReason
                ),
                "panelMeasurements" to listOfNotNull(
                    dumpPlanMeasurement(PickerSlot.FIXED_FILTERS, fixed),
                    dumpPlanMeasurement(PickerSlot.RAIL, rail)
                ),
                "contentBottom" to plan.contentBottom
            )
        )
    }

    /**
     * Adds the source sidebar to the geometry contract that dumpPlan built. It does nothing when
     * no contract exists for the dialog yet, because the return inside the inline runCatching
     * returns from this function.
     */
    fun registerSourceSidebar(
        frame: NativePicker.Frame,
        plan: PickerLayoutPlan,
        planned: LayoutRect,
        actual: UIComponentAPI
    ) {
        if (!RefitSettings.dumpUiDiagnostics) return
        runCatching {
            val contract = geometry[frame.dialog] ?: return
            // Removing any earlier sidebar entry first keeps exactly one registration for this
            // target when layout runs repeatedly.
            contract.registrations.removeAll { it.target == "picker.source_sidebar" }
            contract.registrations += GeometryRegistration(
                "picker.source_sidebar", planned, WeakReference(actual)
            )
            // Recomputes the constraint list with the flag set to true, now that the contract
            // includes the sidebar.
            contract.constraints = plan.diagnosticConstraints(true)
        }
    }

    /**
     * Projects every registration to screen space and passes the nodes to UiGeometryDiagnostics.
     * When the host has been collected, planned positions come out null. When a target component
     * has been collected, its actual position is null; the node is still emitted.
     */
    private fun dumpGeometry(dialog: UIPanelAPI, state: LifecycleState) {
        val contract = geometry[dialog] ?: return
        val host = contract.host.get()
        UiGeometryDiagnostics.emit(
            dialog, state.panel, state.lifecycle,
            contract.registrations.map { registration ->
                UiGeometryNode(
                    registration.target,
                    host?.let { h -> registration.planned?.let { PickerDiagnosticAdapter.plannedInScreen(h, it) } },
                    registration.actual.get()?.let { PickerDiagnosticAdapter.actualInScreen(it) }
                )
            }, contract.constraints
        )
    }

    /**
     * Logs a dropdown popup's bounds, visibility and buttons each time it is called. Popups that
     * are not panels are ignored.
     */
    fun dumpDropdown(title: String, popup: UIComponentAPI, choices: List<String>? = null) {
        if (!RefitSettings.dumpUiDiagnostics) return
        val panel = popup as? UIPanelAPI ?: return
        // Collects the ButtonAPI children of every node that NativePicker.descendants returns for
        // the popup. distinct drops buttons reached through more than one node.
        val buttons = NativePicker.descendants(panel, 8)
            .flatMap { node -> node.getChildrenCopy().filterIsInstance<ButtonAPI>() }
            .distinct()
        RFDebugLog.event("dropdown", "layout", linkedMapOf(
            "id" to title,
            "class" to popup.javaClass.name,
            "bounds" to bounds(popup),
            "opacity" to panel.opacity,
            "visible" to runCatching { GameAccess.invoke(popup, "isVisible") as? Boolean }.getOrNull(),
            "choices" to (choices ?: emptyList<String>()),
            "buttons" to buttons.map { button ->
                linkedMapOf(
                    "text" to runCatching { button.text?.toString()?.trim().orEmpty() }.getOrDefault(""),
                    "bounds" to bounds(button),
                    "enabled" to button.isEnabled,
                    "checked" to button.isChecked
                )
            }
        ))
    }

    /**
     * Logs the resolved palette for the six native filter buttons once per filter panel. This map
     * is keyed by the filter panel, not the dialog, so clearDiagnostics leaves it alone and only
     * weak-key collection removes the entry.
     */
    fun filterColors(filterPanel: UIComponentAPI, bases: List<Color>) = safely {
        if (dumpedFilterColors.put(filterPanel, true) != null) return@safely
        val keys = listOf(
            "weaponBallistic", "weaponEnergy", "weaponMissile", "availabilityOwned", "availabilityLegal",
            "availabilityIllegal"
        )
        val path = RFDebugLog.lifecycle(filterPanel, "filters")
        // bases must be parallel to keys: the same order and at least six colours, since bases[i]
        // is indexed directly. An index failure is caught by safely's runCatching.
        val roles = keys.mapIndexed { i, key ->
            val resolved = UiPalette.filterButtonFallback(bases[i])
            linkedMapOf<String, Any?>(
                "key" to key, "source" to "public_game_color", "base" to rgb(resolved.base),
                "background" to rgb(resolved.background), "bright" to rgb(resolved.bright)
            )
        }
        RFDebugLog.diagnostic("picker_colors", null, path, "native_filters", "resolve", "success", fields = linkedMapOf("roles" to roles))
    }

    /**
     * All component bounds in this object go through ComponentDiagnostics.boundsWithParent, so
     * every dump uses the same map shape.
     */
    fun bounds(component: UIComponentAPI): Map<String, Any?> = ComponentDiagnostics.boundsWithParent(component)

    /**
     * Called on each discovery attempt. The list and filter candidate counts default to 1 or 0
     * from the two found flags.
     */
    fun discovered(
        dialog: UIPanelAPI,
        candidateCount: Int,
        frameFound: Boolean,
        nativeListFound: Boolean,
        dimensionsUnique: Boolean,
        listCandidateCount: Int = if (nativeListFound) 1 else 0,
        filterCandidateCount: Int = if (frameFound) 1 else 0,
        reason: String? = null
    ) {
        if (!RefitSettings.dumpUiDiagnostics) return
        runCatching {
            // The discovered flag is set even when the log is deduplicated. closeDiagnostics uses
            // it to detect a frame that was found but never measured.
            val s = state(dialog).also { it.discovered = true }
            // The same outcome is logged once per dialog. A new combination of frame result,
            // candidate counts and reason produces another line, so repeated polling with
            // unchanged results stays quiet.
            val signature = "$frameFound|$listCandidateCount|$filterCandidateCount|$reason"
            if (dumpedDiscoveries.getOrPut(dialog) { mutableSetOf() }.add(signature)) {
                // A found frame, or a dialog that was already attached, counts as success. A
                // reason ending in "_ambiguous", such as "list_ambiguous", is a failure. Any other
                // miss, including a null reason, is skipped.
                val status = when {
                    frameFound || reason == "already_attached" -> "success"
                    reason?.endsWith("_ambiguous") == true -> "failure"
                    else -> "skipped"
                }
                RFDebugLog.diagnostic(
                    "picker_lifecycle", s.panel, s.lifecycle, "dialog", "discover", status, reason,
                    linkedMapOf(
                        "candidateCount" to candidateCount,
                        "dialogClass" to dialog.javaClass.name,
                        "frameFound" to frameFound,
                        "nativeListFound" to nativeListFound,
                        "listCandidateCount" to listCandidateCount,
                        "filterCandidateCount" to filterCandidateCount,
                        "dimensionsUnique" to dimensionsUnique
                    )
                )
            }
        }
    }

    /**
     * Logs the frame's measured sizes once per dialog and marks it measured. closeDiagnostics
     * reads that mark to decide whether the frame was resolved.
     */
    fun measured(dialog: UIPanelAPI, frame: NativePicker.Frame) {
        if (!RefitSettings.dumpUiDiagnostics) return
        runCatching {
            val s = state(dialog)
            if (s.measured) return
            s.measured = true
            val viewport = frame.viewport
            // Null when the frame has no viewport. Otherwise the viewport's size chooses the
            // ResponsiveMetrics padding passed to comparisonDialogWidth.
            val comparisonMax = viewport?.comparisonDialogWidth(
                frame.comparisonTooltipWidth,
                calvavo.ui.layout.ResponsiveMetrics.forScreen(viewport.width,
                    viewport.height).padding
            )
            RFDebugLog.diagnostic(
                "picker_lifecycle", s.panel, s.lifecycle, "dialog", "measure", "success",
                fields = linkedMapOf(
                    "dialog" to bounds(frame.dialog),
                    "inner" to bounds(frame.inner), "list" to bounds(frame.list),
                    "frameWidth" to frame.width, "frameHeight" to frame.height,
                    "comparisonTooltipWidth" to frame.comparisonTooltipWidth,
                    "comparisonTooltipMeasurementFailure" to frame.comparisonTooltipMeasurementFailure,
                    "comparisonMaximumDialogWidth" to comparisonMax
                )
            )
        }
    }

    /**
     * Non-null variant for toolbar rows, which always have bounds.
     */
    private fun dumpToolbarRect(value: LayoutRect): Map<String, Float> = linkedMapOf(
        "x" to value.x, "y" to value.y, "width" to value.width, "height" to value.height
    )

    /**
     * Passes null through, so slots missing from the plan appear as null in the log instead of
     * being omitted.
     */
    private fun dumpPlanRect(value: LayoutRect?): Map<String, Float>? = value?.let {
        linkedMapOf("x" to it.x, "y" to it.y, "width" to it.width, "height" to it.height)
    }

    /**
     * Returns null for an absent measurement, which listOfNotNull in dumpPlan then drops.
     */
    private fun dumpPlanMeasurement(slot: PickerSlot, value: PanelLayoutMeasurement?): Map<String, Any?>? =
        value?.let {
            linkedMapOf(
                "slot" to slot.name,
                "viewport" to dumpPlanRect(it.viewport),
                "nativeContent" to dumpPlanRect(it.nativeContent),
                "layoutContent" to dumpPlanRect(it.layoutContent),
                "scrollRequired" to it.scrollRequired
            )
        }

    /**
     * These maps hold their dialog keys weakly, so a dialog that is never explicitly closed still
     * leaves the maps once it is collected. clearDiagnostics removes the entries sooner on close.
     */
    private val dumpedLayouts = WeakHashMap<UIPanelAPI, Boolean>()
    private val dumpedToolbars = WeakHashMap<UIPanelAPI, Boolean>()
    private val dumpedPlans = WeakHashMap<UIPanelAPI, Boolean>()
    /**
     * The geometry contract per dialog, written by dumpPlan and read by registerSourceSidebar,
     * dumpGeometry and dumpModifierGeometry.
     */
    private val geometry = WeakHashMap<UIPanelAPI, GeometryContract>()

    /**
     * host is the frame's inner panel, which planned rectangles are relative to. It is held weakly
     * so diagnostics never keep UI alive. constraints is var because registerSourceSidebar swaps
     * it.
     */
    private data class GeometryContract(
        val host: WeakReference<UIComponentAPI>,
        val registrations: MutableList<GeometryRegistration>,
        var constraints: List<UiGeometryConstraint>
    )

    /**
     * target is the stable node name used for lookups and replacement. planned is null for the
     * root, which has no planned rectangle of its own.
     */
    internal data class GeometryRegistration(
        val target: String,
        val planned: LayoutRect?,
        val actual: WeakReference<UIComponentAPI>
    )
    private val dumpedFilterColors = WeakHashMap<UIComponentAPI, Boolean>()
    private val lifecycles = WeakHashMap<UIPanelAPI, LifecycleState>()
    /**
     * Shared by dumpItemTheme, which uses "kind:phase" keys, and mountedItemSkipped, which uses
     * "kind:mounted:reason" keys.
     */
    private val dumpedItemThemes = WeakHashMap<UIPanelAPI, MutableSet<String>>()
    /**
     * Holds the discovery signatures already logged for each dialog.
     */
    private val dumpedDiscoveries = WeakHashMap<UIPanelAPI, MutableSet<String>>()

    /**
     * Classifies the dialog as "weapon" when GameAccess finds methods matching
     * getPickedWeaponSpec, and as "wing" otherwise. This is a reflective lookup on each call, so
     * state() caches the result in LifecycleState.
     */
    private fun panelKind(dialog: UIPanelAPI): String = if (GameAccess.getMethodsMatching(dialog, "getPickedWeaponSpec", 0).isNotEmpty()) "weapon" else "wing"
    /**
     * Creates the lifecycle record on first use, fixing the panel kind and lifecycle identifier
     * for the rest of the dialog's life.
     */
    private fun state(dialog: UIPanelAPI): LifecycleState = lifecycles.getOrPut(dialog) {
        val panel = panelKind(dialog)
        LifecycleState(panel, RFDebugLog.lifecycle(dialog, panel))
    }
    /**
     * Gates on the setting and swallows any exception, so diagnostics can never break the picker.
     * Being inline lets the callers' blocks use return@safely to stop early.
     */
    private inline fun safely(block: () -> Unit) { if (RefitSettings.dumpUiDiagnostics) runCatching { block() } }

    /**
     * Logs the start of attach once, together with whether the native tree had already been
     * changed.
     */
    fun attachStarted(dialog: UIPanelAPI) = safely {
        val s = state(dialog)
        if (!s.attachStarted) {
            s.attachStarted = true
            RFDebugLog.diagnostic("picker_lifecycle", s.panel, s.lifecycle, "dialog", "attach_start", "success", fields = linkedMapOf("nativeTreeModified" to s.nativeTreeModified))
        }
    }

    /**
     * Only sets a flag. The flag is reported later by the attach, fallback and summary events.
     */
    fun nativeTreeModified(dialog: UIPanelAPI) = safely { state(dialog).nativeTreeModified = true }

    /**
     * A rebuilt native list is an expected way for the enhanced tree to drop out, so it is
     * reported with status success. detached reports the same transition as a failure.
     */
    fun nativeListRebuilt(dialog: UIPanelAPI) = unreachable(dialog, "native_list_rebuilt", "success")

    /**
     * The first call logs attach and marks the enhanced tree reachable. Later calls log only a
     * return to reachability, after unreachable has cleared the flag, so a stream of repeated
     * attach calls produces one line.
     */
    fun attached(dialog: UIPanelAPI) = safely {
        val s = state(dialog)
        if (s.attached) {
            if (!s.enhancedReachable) {
                s.enhancedReachable = true
                RFDebugLog.diagnostic("picker_lifecycle", s.panel, s.lifecycle, "dialog", "reachability", "success", fields = linkedMapOf("reachable" to true))
            }
        } else {
            s.attached = true
            s.enhancedReachable = true
            RFDebugLog.diagnostic(
                "picker_lifecycle", s.panel, s.lifecycle, "dialog", "attach", "success",
                fields = linkedMapOf("nativeTreeModified" to s.nativeTreeModified)
            )
        }
    }

    /**
     * Logs every attach failure it is given, with no deduplication. The error type and message are
     * null when no Throwable is passed.
     */
    fun attachFailed(dialog: UIPanelAPI, reason: String, error: Throwable? = null) {
        if (!RefitSettings.dumpUiDiagnostics) return
        runCatching {
            val s = state(dialog)
            RFDebugLog.diagnostic(
                "picker_lifecycle", s.panel, s.lifecycle, "dialog", "attach", "failure", reason,
                linkedMapOf(
                    "nativeTreeModified" to s.nativeTreeModified, "errorType" to error?.javaClass?.name,
                    "message" to error?.message
                )
            )
        }
    }

    /**
     * A rollback that did not restore everything is logged as a failure with reason
     * "rollback_incomplete", along with the errors that were collected.
     */
    fun rollback(dialog: UIPanelAPI, result: NativePicker.Frame.RollbackResult) = safely {
        val s = state(dialog)
        RFDebugLog.diagnostic(
            "picker_lifecycle", s.panel, s.lifecycle, "dialog", "rollback",
            if (result.restored) "success" else "failure", if (result.restored) null else "rollback_incomplete",
            linkedMapOf(
                "attempted" to true, "restored" to result.restored,
                "nativeRefreshRequested" to result.nativeRefreshRequested, "errors" to result.errors
            )
        )
    }

    /**
     * Logs only when the reason changes: reason A twice logs once, A then B logs twice. The stored
     * reason also makes the close summary report "fallback".
     */
    fun fallback(dialog: UIPanelAPI, reason: String) = safely {
        val s = state(dialog)
        if (s.fallbackReason != reason) {
            s.fallbackReason = reason
            RFDebugLog.diagnostic(
                "picker_lifecycle", s.panel, s.lifecycle, "dialog", "fallback", "fallback", reason,
                linkedMapOf("nativeTreeModified" to s.nativeTreeModified)
            )
        }
    }

    /**
     * Ignored before attach. After attach it logs only the first render entry.
     */
    fun renderEntered(dialog: UIPanelAPI) = safely {
        val s = state(dialog)
        if (s.attached && !s.renderEntered) {
            s.renderEntered = true
            RFDebugLog.diagnostic("picker_lifecycle", s.panel, s.lifecycle, "dialog", "render_enter", "success")
        }
    }

    /**
     * Runs on every completed render. The modifier gate is checked each time, while the lifecycle
     * line and the planned-versus-actual geometry dump happen only on the first completed render
     * after attach.
     */
    fun renderCompleted(dialog: UIPanelAPI) = safely {
        val s = state(dialog)
        if (!s.attached) return@safely
        if (s.modifierGeometryGate.capture(modifierSignature(), "render")) {
            dumpModifierGeometry(dialog, s, "render")
        }
        if (!s.renderCompleted) {
            s.renderCompleted = true
            RFDebugLog.diagnostic("picker_lifecycle", s.panel, s.lifecycle, "dialog", "render", "success")
            dumpGeometry(dialog, s)
        }
    }

    /**
     * Logs the result list's native geometry for the named stage on every call. A Throwable turns
     * the entry into a failure with reason "native_projection_failed".
     */
    fun presentationGeometry(
        dialog: UIPanelAPI, list: UIComponentAPI, stage: String, error: Throwable? = null
    ) = safely {
        val s = state(dialog)
        RFDebugLog.diagnostic(
            "picker_native_geometry",
            s.panel,
            s.lifecycle,
            "result_list",
            stage,
            if (error == null) "success" else "failure",
            if (error == null) null else "native_projection_failed",
            linkedMapOf(
                "space" to "screen_logical",
                "origin" to "bottom_left",
                "errorType" to error?.javaClass?.name,
                "geometry" to PickerDiagnosticAdapter.nativeListGeometry(list)
            )
        )
        if (stage == "after_scroll_restore") {
            // Reset the gate so the next modifier capture is logged again.
            s.modifierGeometryGate.invalidate()
        }
    }

    /**
     * Brackets a maintenance pass. The before call decides whether the modifier state changed, and
     * the after call dumps only if that before call did.
     */
    fun modifierMaintenance(dialog: UIPanelAPI, before: Boolean) = safely {
        val s = state(dialog)
        if (!s.attached) return@safely
        val stage = if (before) "maintenance_before" else "maintenance_after"
        if (s.modifierGeometryGate.capture(modifierSignature(), stage)) {
            dumpModifierGeometry(dialog, s, stage)
        }
    }

    /**
     * The signature changes whenever Ctrl or Alt is held or released, or the Alt press counter
     * advances. For example, "false|false|3" becomes "true|false|3" when Ctrl goes down.
     */
    private fun modifierSignature(): String =
        "${CtrlState.held}|${CtrlState.altHeld}|${CtrlState.altPressRevision}"

    /**
     * Snapshots the dialog, its parent, the registered regions and the native children at a
     * modifier change, to show what moved or covered the picker.
     */
    private fun dumpModifierGeometry(dialog: UIPanelAPI, s: LifecycleState, stage: String) {
        val contract = geometry[dialog]
        val children = dialog.getChildrenCopy()
        // Excludes panels whose plugin is a UiSurfacePart, leaving only children that do not come
        // from these UI surface plugins.
        val nativeChildren = children.filterNot { (it as? CustomPanelAPI)?.plugin is UiSurfacePart }
        val root = dialog.getParent()
        val rootChildren = root?.getChildrenCopy() ?: emptyList()
        // Siblings after the dialog in its parent's child list are the ones listed as higher. If
        // the dialog is not found among them, the list is empty instead of the whole child list.
        val dialogIndex = rootChildren.indexOfFirst { it === dialog }
        val higherSiblings = if (dialogIndex >= 0) rootChildren.drop(dialogIndex + 1) else emptyList()
        RFDebugLog.diagnostic(
            "picker_modifier_geometry", s.panel, s.lifecycle, "dialog", stage, "success",
            fields = linkedMapOf(
                "space" to "screen_logical",
                "origin" to "bottom_left",
                "ctrlHeld" to CtrlState.held,
                "altHeld" to CtrlState.altHeld,
                "altRevision" to CtrlState.altPressRevision,
                "nativeComparisonOwnsPosition" to NativePicker.nativeComparisonOwnsPosition(dialog),
                "dialog" to bounds(dialog),
                "parent" to root?.let(::bounds),
                "inner" to contract?.host?.get()?.let(::bounds),
                "regions" to contract?.registrations?.map { registration ->
                    linkedMapOf<String, Any?>(
                        "target" to registration.target,
                        "actual" to registration.actual.get()?.let(::bounds),
                        // Registration plans are host-relative; project them to screen space.
                        "planned" to contract?.host?.get()?.let { host ->
                            registration.planned?.let { planned ->
                                PickerDiagnosticAdapter.plannedInScreen(host, planned).let { screen ->
                                    linkedMapOf("x" to screen.x, "y" to screen.y, "w" to screen.width, "h" to screen.height)
                                }
                            }
                        }
                    )
                },
                "nativeChildren" to describe(nativeChildren),
                "nativeChildCount" to nativeChildren.size,
                "nativeListGeometry" to contract?.registrations
                    ?.firstOrNull { it.target == "picker.result_list" }
                    ?.actual?.get()?.let(PickerDiagnosticAdapter::nativeListGeometry),
                "higherRootSiblings" to describe(higherSiblings),
                "higherRootSiblingCount" to higherSiblings.size
            )
        )
    }

    /**
     * Only the first render failure per dialog is logged. The flag makes the close summary report
     * "render_callback_failed" unless a higher-priority reason applies.
     */
    fun renderFailed(dialog: UIPanelAPI, error: Throwable) = safely {
        val s = state(dialog)
        if (!s.renderFailed) {
            s.renderFailed = true
            RFDebugLog.diagnostic(
                "picker_lifecycle", s.panel, s.lifecycle, "dialog", "render", "failure",
                "render_callback_failed", linkedMapOf("errorType" to error.javaClass.name, "message" to error.message)
            )
        }
    }

    /**
     * Records the first real interaction after attach. Consumed events and anything other than key
     * down, mouse down or scroll are skipped, and the flag is set only once a qualifying event is
     * found.
     */
    fun firstInput(dialog: UIPanelAPI, events: List<InputEventAPI>) = safely {
        val s = state(dialog)
        if (!s.attached || s.firstInputSeen) return@safely
        val event = events.firstOrNull {
            !it.isConsumed && (it.isKeyDownEvent || it.isMouseDownEvent || it.isMouseScrollEvent)
        } ?: return@safely
        s.firstInputSeen = true
        // The order decides the label. Escape is checked before the detail key binding, so a
        // detail key bound to Escape is reported as "escape". Ctrl is tested after the detail
        // binding.
        val command = when {
            event.isKeyDownEvent && event.eventValue == Keyboard.KEY_ESCAPE -> "escape"
            event.isKeyDownEvent && DetailKeyBinding.matches(RefitSettings.detailKey, event.eventValue) ->
                "detail_modifier"
            event.isKeyDownEvent &&
                (event.eventValue == Keyboard.KEY_LCONTROL || event.eventValue == Keyboard.KEY_RCONTROL) ->
                "compare_modifier"
            event.isKeyDownEvent -> "key_down"
            event.isMouseScrollEvent -> "mouse_scroll"
            else -> "mouse_down"
        }
        RFDebugLog.diagnostic(
            "picker_lifecycle", s.panel, s.lifecycle, "dialog", "input", "success",
            fields = linkedMapOf(
                "key" to if (event.isKeyboardEvent) event.eventValue else null,
                "mouse" to if (event.isMouseEvent) linkedMapOf(
                    "x" to event.x, "y" to event.y, "value" to event.eventValue
                ) else null, "consumed" to event.isConsumed, "command" to command
            )
        )
    }

    /**
     * Reports that the enhanced tree was lost without closing the dialog. A later attached call
     * can log reachability again.
     */
    fun detached(dialog: UIPanelAPI, reason: String = "enhanced_tree_unreachable") =
        unreachable(dialog, reason, "failure")

    private fun unreachable(dialog: UIPanelAPI, reason: String, status: String) = safely {
        // Reads the map directly instead of calling state(), so an untracked dialog creates no
        // record.
        val s = lifecycles[dialog] ?: return@safely
        // Only a tracked, attached, still reachable dialog emits a transition.
        if (!s.attached || !s.enhancedReachable || s.closed) return@safely
        s.enhancedReachable = false
        RFDebugLog.diagnostic(
            "picker_lifecycle", s.panel, s.lifecycle, "dialog", "reachability", status, reason,
            linkedMapOf("reachable" to false)
        )
    }

    /**
     * UiPerformance.flush runs even with diagnostics off. The finally block clears every
     * per-dialog map on every path, including the early return, so a dialog's state never outlives
     * its close.
     */
    fun closed(dialog: UIPanelAPI, reason: String = "dialog_unreachable") {
        UiPerformance.flush(dialog)
        try {
            if (!RefitSettings.dumpUiDiagnostics) return
            runCatching { closeDiagnostics(dialog, reason) }
        } finally { clearDiagnostics(dialog) }
    }

    /**
     * Marks the dialog so the close summary reports "picker_cleanup_unresolved" as a failure,
     * ahead of every other reason.
     */
    internal fun cleanupFailed(dialog: UIPanelAPI, errors: List<String>, pending: Int) = safely {
        val s = state(dialog)
        s.cleanupFailed = true
        RFDebugLog.diagnostic(
            "picker_lifecycle", s.panel, s.lifecycle, "dialog", "cleanup", "failure",
            "picker_cleanup_unresolved", linkedMapOf(
                "failedSteps" to errors, "pendingParts" to pending,
                "retryBoundary" to "EXPLICIT_CLOSE"
            )
        )
    }

    /**
     * Writes the one summary line per dialog. The closed flag blocks a second summary and also
     * silences later reachability events for this dialog.
     */
    private fun closeDiagnostics(dialog: UIPanelAPI, reason: String) {
        val s = lifecycles[dialog] ?: return
        if (s.closed) return
        s.closed = true
        val renderMissing = s.attached && !s.renderEntered
        // A frame counts as missing only when the dialog was discovered, never measured and did
        // not fall back. A fallback explains the missing measurement on its own.
        val frameMissing = s.discovered && !s.measured && s.fallbackReason == null
        // The first true case gives the reason, in priority order. For example, an attached dialog
        // with no render entry and a failed render reports "render_callback_not_seen" rather than
        // "render_callback_failed".
        val finalReason = when {
            s.cleanupFailed -> "picker_cleanup_unresolved"
            s.fallbackReason != null -> s.fallbackReason
            renderMissing -> "render_callback_not_seen"
            frameMissing -> "frame_not_resolved"
            s.renderFailed -> "render_callback_failed"
            s.attachStarted && !s.attached -> "attach_not_completed"
            else -> null
        }
        // Status follows the same priority as the reason: cleanup failure, then fallback, then any
        // missing or failed step. Only a run with none of these is "success", and its reason is
        // null.
        val status = when {
            s.cleanupFailed -> "failure"
            s.fallbackReason != null -> "fallback"
            renderMissing || frameMissing || s.renderFailed || (s.attachStarted && !s.attached) -> "failure"
            else -> "success"
        }
        RFDebugLog.diagnostic(
            "picker_lifecycle", s.panel, s.lifecycle, "dialog", "summary", status, finalReason,
            linkedMapOf(
                "discovered" to s.discovered, "measured" to s.measured,
                "attachStarted" to s.attachStarted,
                "attached" to s.attached,
                "nativeTreeModified" to s.nativeTreeModified, "renderEntered" to s.renderEntered,
                "renderCompleted" to s.renderCompleted, "firstInputSeen" to s.firstInputSeen,
                "closeReason" to reason
            )
        )
    }

    /**
     * Clears every dialog-keyed map and the geometry diagnostics. dumpedFilterColors is keyed by
     * filter panels and is left to weak collection.
     */
    private fun clearDiagnostics(dialog: UIPanelAPI) {
        lifecycles.remove(dialog); dumpedLayouts.remove(dialog); dumpedToolbars.remove(dialog)
        dumpedPlans.remove(dialog)
        dumpedItemThemes.remove(dialog); dumpedDiscoveries.remove(dialog)
        geometry.remove(dialog)
        UiGeometryDiagnostics.clear(dialog)
    }

    /**
     * Logs the native item theme once per dialog for each panel kind and phase pair, along with
     * the style tokens for the enabled and unknown states.
     */
    fun dumpItemTheme(
        frame: NativePicker.Frame, panelKind: String, phase: String, itemCount: Int,
        visibleCount: Int? = null, alpha: Float? = null
    ) {
        if (!RefitSettings.dumpUiDiagnostics) return
        val key = "$panelKind:$phase"
        if (!dumpedItemThemes.getOrPut(frame.dialog) { mutableSetOf() }.add(key)) return
        RFDebugLog.diagnostic(
            "native_item_theme", panelKind, RFDebugLog.lifecycle(frame.dialog, panelKind), "result_item", phase, "success",
            fields = linkedMapOf(
                "colorStyle" to RefitSettings.colorStyle.name,
                "themeEnabled" to UiPalette.themesNativeItems(),
                "items" to itemCount, "visibleItems" to visibleCount, "alphaMult" to alpha,
                "list" to bounds(frame.list),
                "enabledTokens" to dumpItemThemeTokens(NativeItemStyle.State.ENABLED),
                "unknownTokens" to dumpItemThemeTokens(NativeItemStyle.State.UNKNOWN)
            )
        )
    }

    /**
     * Logs a skipped mounted item once for each kind and reason per dialog. It shares the theme
     * deduplication set, using a key shape that contains ":mounted:". The itemId field is always
     * null.
     */
    fun mountedItemSkipped(frame: NativePicker.Frame, kind: String, reason: String) = safely {
        if (!dumpedItemThemes.getOrPut(frame.dialog) { mutableSetOf() }.add("$kind:mounted:$reason")) return@safely
        RFDebugLog.diagnostic(
            "native_item_theme", kind, RFDebugLog.lifecycle(frame.dialog, kind), "mounted_item", "discover",
            "skipped", reason, linkedMapOf("itemId" to null, "themeEnabled" to UiPalette.themesNativeItems())
        )
    }

    /**
     * One record per tracked dialog. Each flag marks a lifecycle step that has been seen, and
     * closeDiagnostics combines them into the summary. panel and lifecycle are fixed when state()
     * creates the record.
     */
    private data class LifecycleState(
        val panel: String,
        val lifecycle: String,
        var discovered: Boolean = false,
        var measured: Boolean = false,
        var attachStarted: Boolean = false,
        var attached: Boolean = false,
        var nativeTreeModified: Boolean = false,
        var renderEntered: Boolean = false,
        var renderCompleted: Boolean = false,
        var renderFailed: Boolean = false,
        var cleanupFailed: Boolean = false,
        var firstInputSeen: Boolean = false,
        val modifierGeometryGate: ModifierGeometryGate = ModifierGeometryGate(),
        var enhancedReachable: Boolean = false,
        var fallbackReason: String? = null,
        var closed: Boolean = false
    )

    // Decides per stage whether the modifier geometry should be dumped again.
    class ModifierGeometryGate {
        /**
         * The signature seen at the last "maintenance_before", compared against the next one.
         */
        private var maintenance: String? = null
        /**
         * The signature seen at the last "render" capture. It is tracked apart from maintenance,
         * so each stage reports its own first change.
         */
        private var render: String? = null
        /**
         * Set by "maintenance_before" when the signature changed. The matching "maintenance_after"
         * returns it once and clears it.
         */
        private var pending = false

        /**
         * Forgets both stored signatures, so the next "render" or "maintenance_before" capture
         * returns true even if the modifier state has not changed.
         */
        fun invalidate() {
            maintenance = null
            render = null
            pending = false
        }

        /**
         * Returns whether to dump. With signature "false|false|0", the first before call returns
         * true and sets pending, so the after call also returns true. A repeat before with the
         * same signature returns false, and so does its after call. Unknown stages always return
         * false.
         */
        fun capture(signature: String, stage: String): Boolean = when (stage) {
            "maintenance_after" -> pending.also { pending = false }
            "render" -> (render != signature).also { render = signature }
            "maintenance_before" -> (maintenance != signature).also {
                pending = it
                maintenance = signature
            }
            else -> false
        }
    }

    /**
     * Includes alpha, unlike dumpItemThemeColor, because these palette colours carry no separate
     * alpha field.
     */
    private fun rgb(color: Color): List<Int> = listOf(color.red, color.green, color.blue, color.alpha)

    /**
     * Logs at most the first 24 components, while callers record the full count separately.
     */
    private fun describe(components: List<UIComponentAPI>): List<Map<String, Any>> =
        components.take(24).map { component ->
            linkedMapOf(
                "type" to component.javaClass.name,
                "bounds" to bounds(component)
            )
        }

    /**
     * Drops alpha because each token's alpha is logged in its own field. A null colour stays null.
     */
    private fun dumpItemThemeColor(value: Color?): List<Int>? = value?.let { listOf(it.red, it.green, it.blue) }

    // Records the item style tokens for the given state.
    private fun dumpItemThemeTokens(state: NativeItemStyle.State): Map<String, Any?> {
        // Resolves the token set for the given state, then writes each colour as RGB next to its
        // alpha.
        val tokens = NativeItemStyle.tokens(false, state)
        return linkedMapOf(
            "neutralizerRgb" to dumpItemThemeColor(tokens.neutralizer),
            "neutralizerAlpha" to tokens.neutralizerAlpha,
            "surfaceRgb" to dumpItemThemeColor(tokens.surface),
            "surfaceAlpha" to tokens.surfaceAlpha,
            "borderRgb" to dumpItemThemeColor(tokens.border),
            "borderAlpha" to tokens.borderAlpha
        )
    }
}
