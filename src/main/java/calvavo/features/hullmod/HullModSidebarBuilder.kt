/*
 * Builds a Luna-based hull-mod sidebar, mounts it beside the native table in place of the native
 * sidebar, and keeps a registry of every sidebar it published. `replace` reads the native tag
 * buttons, prepares every control under one `UiResourceScope`, mounts each control into a port of
 * a measured page, and only then publishes: it mounts the root, sets the native sidebar's opacity
 * to zero, unmounts older sidebars and turns on input. Every control writes into the shared
 * `HullModState` and then calls the caller's `filter` callback, while highlight groups re-read
 * that state to repaint. After publication, `syncPublishedState`, `closePublished*` and
 * `retryPublishedCleanup` drive each `Surface` through pause, resume and release, keyed by
 * workspace, dialog and game state. Scopes that fail to close are kept and retried, and a new
 * build is refused until they are gone.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.loading.HullModSpecAPI
import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.Fonts
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI

import java.lang.ref.WeakReference
import java.util.WeakHashMap

import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import lunalib.lunaUI.elements.LunaElement

import org.lwjgl.input.Keyboard

import calvavo.api.ui.UiExternalContent
import calvavo.api.ui.UiTreeHandle
import calvavo.api.ui.UiTreeState
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.diagnostics.ui.ScrollRenderDiagnostics
import calvavo.diagnostics.ui.UiPerformance
import calvavo.game.ui.GameAccess
import calvavo.game.ui.NativeControls
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.NativeTableAdapter
import calvavo.game.ui.childrenCopy
import calvavo.game.ui.parent
import calvavo.localization.I18n
import calvavo.search.FilterSelection
import calvavo.sources.HullModSourceSelectionMode
import calvavo.sources.HullModSourceView
import calvavo.sources.HullModSources
import calvavo.sources.ModSource
import calvavo.sources.SourceTreeBrowse
import calvavo.ui.controls.ItemGroupControl
import calvavo.ui.controls.NumberedGroupControl
import calvavo.ui.controls.SearchControl
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.controls.SourceBrowserPresentation
import calvavo.ui.controls.SourceTreeControl
import calvavo.ui.controls.UiResourceScope
import calvavo.ui.input.CancellableUiInput
import calvavo.ui.input.DeferredUiActions
import calvavo.ui.layout.PickerMeasureContext
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.layout.SidebarLayout
import calvavo.ui.style.LunaTreeStyle
import calvavo.ui.style.UiColorStyle

/**
 * Builds and installs the enhanced hull-mod sidebar.
 */
object HullModSidebarBuilder {
    private val log = Global.getLogger(HullModSidebarBuilder::class.java)
    /**
     * Last source-selection signature logged per dialog, used by `sourceDiagnostic` to skip
     * repeated "attach" entries. Weak keys let a closed dialog drop its entry.
     */
    internal val sourceModeSnapshots = WeakHashMap<UIPanelAPI, String>()
    /**
     * Registry of published sidebars, keyed by their `Surface` plugin. An entry leaves only when
     * its cleanup scope has fully closed or its root panel has been collected, so retired sidebars
     * stay here until `releasePublished` succeeds.
     */
    private val publishedSurfaces = WeakHashMap<Surface, Published>()
    /**
     * Scopes of builds that are still running, mapped to their workspace, so `closePreparingFor`
     * can close them. `replace` always removes its own scope in its `finally` block.
     */
    private val preparingWorkspaces =
        linkedMapOf<UiResourceScope, WeakReference<UIPanelAPI>>()
    /**
     * Preparation scopes whose close did not complete. `replace` refuses to build while any remain
     * here.
     */
    private val pendingPreparations = mutableListOf<UiResourceScope>()

    /** Releases every published sidebar bound to [workspace]. */
    internal fun closePublishedFor(workspace: UIPanelAPI) {
        // The entries are copied to a list first because `releasePublished` can remove entries
        // from the map during the loop. Matching uses identity (`===`) on the weakly held
        // workspace.
        publishedSurfaces.entries.toList()
            .filter { it.value.workspace.get() === workspace }
            .forEach { (surface, owner) -> releasePublished(surface, owner) }
    }

    /** Releases every published sidebar mounted in [dialog]. */
    internal fun closePublishedDialog(dialog: UIPanelAPI) {
        // Same as `closePublishedFor`, but it matches the dialog that the sidebar was mounted in.
        // Entries whose dialog has been collected never match.
        publishedSurfaces.entries.toList()
            .filter { it.value.dialog.get() === dialog }
            .forEach { (surface, owner) -> releasePublished(surface, owner) }
    }

    /** Pauses or resumes input of the live sidebars published in [workspace]. */
    internal fun syncPublishedState(workspace: UIPanelAPI, enabled: Boolean) {
        // Only sidebars that are not retired and that were created in the game state now current
        // are touched. Sidebars from other states keep whatever input state they had.
        publishedSurfaces.entries.toList()
            .filter {
                it.value.workspace.get() === workspace &&
                    !it.key.retired &&
                    it.key.scene === Global.getCurrentState()
            }
            .forEach { (surface, _) ->
                val before = surface.active
                // Each surface is handled inside its own `runCatching`, so one failing sidebar
                // neither stops the others nor escapes to the caller. Its failure type is what
                // drives the log entry.
                val activeFailure = runCatching {
                    if (enabled) {
                        // `resumeInput` does nothing on a surface that can no longer prepare. It
                        // throws if the page does not report ACTIVE afterwards, which counts as a
                        // failure here.
                        surface.resumeInput()
                        // The presentation hook runs only once the surface really accepts input.
                        // That hook refreshes headings, search fields and highlights, or rebuilds
                        // the whole sidebar after a locale change.
                        if (surface.canInteract()) {
                            try {
                                surface.onPresentation?.invoke()
                            } catch (error: Throwable) {
                                // A presentation that throws retires the surface so it never takes
                                // input again. The error is rethrown so it is recorded as this
                                // sync's failure, and `retryPublishedCleanup` later releases the
                                // retired surface.
                                surface.retireInput()
                                throw error
                            }
                        }
                    } else {
                        // Pausing deactivates the page unless the surface is already retired.
                        surface.pauseInput()
                    }
                }.exceptionOrNull()
                // This is null on success, so a success after a failure differs from the stored
                // `pauseError` and is logged.
                val errorType = activeFailure?.javaClass?.simpleName
                // Only changes of activity or of the failure type are logged.
                if (before != surface.active || surface.pauseError != errorType) {
                    // The stored type resets to null on success. Example: two failures in a row
                    // with the same exception type and no change in activity produce a single log
                    // entry, and a success in between would make the second failure log again.
                    surface.pauseError = errorType
                    RFDebugLog.diagnostic(
                        "hullmod_sidebar",
                        "hullmod",
                        null,
                        "published",
                        "input",
                        if (activeFailure == null) "success" else "failure",
                        if (activeFailure == null) null else "published_sync_failed",
                        mapOf(
                            "errorType" to errorType,
                            "active" to surface.active
                        )
                    )
                }
            }
    }

    /** Retries the cleanup of retired sidebars that belong to the current scene. */
    internal fun retryPublishedCleanup() {
        // Only retired sidebars of the current game state are retried. `releasePublished` would
        // leave sidebars from other states untouched anyway.
        publishedSurfaces.entries.toList()
            .filter { it.key.retired && it.key.scene === Global.getCurrentState() }
            .forEach { (surface, owner) -> releasePublished(surface, owner) }
    }

    /**
     * Releases one published sidebar. It retires input at once, then cancels the inputs of the
     * root panel through a cleanup scope that is kept on the owner across attempts until it
     * reports closed.
     */
    private fun releasePublished(surface: Surface, owner: Published) {
        // Retiring comes first, so the sidebar stops accepting input even when the rest of the
        // cleanup has to wait for its own game state.
        surface.retireInput()
        // A sidebar from another game state stays registered, and a later call made while its
        // state is current does the cleanup.
        if (surface.scene !== Global.getCurrentState()) return
        val root = owner.panel.get()
        // With the root panel collected there are no inputs left to cancel, so the entry is simply
        // dropped.
        if (root == null) {
            publishedSurfaces.remove(surface)
            return
        }
        // The scope is created once and kept in `owner.pending`. Later retries close that same
        // scope instead of registering a second cancel step.
        val scope = owner.pending ?: UiResourceScope().also {
            it.own("inputs", release = { NativePanelTree.cancelInputs(root) })
            owner.pending = it
        }
        // `close` can return without finishing. The `check` turns an unfinished close into a
        // failure, so both cases report as "failure".
        val failure = runCatching {
            scope.close()
            if (!scope.isClosed) error("hullmod_published_cleanup_in_progress")
        }.exceptionOrNull()
        // A diagnostic is written only when the list of pending steps changes, so repeated retries
        // that are stuck on the same step log once. `toList` stores a snapshot to compare against
        // next time.
        if (owner.signature != scope.pendingKeys) {
            owner.signature = scope.pendingKeys.toList()
            RFDebugLog.diagnostic(
                "hullmod_sidebar",
                "hullmod",
                null,
                "published",
                "cleanup",
                if (failure == null) "success" else "failure",
                if (failure == null) null else "published_input_cleanup_pending",
                mapOf(
                    "steps" to scope.pendingKeys,
                    "errorType" to failure?.javaClass?.simpleName
                )
            )
        }
        // Only a fully closed scope clears the owner and removes the registry entry. Otherwise the
        // entry stays for `retryPublishedCleanup`.
        if (scope.isClosed) {
            owner.pending = null
            publishedSurfaces.remove(surface)
        }
    }

    /** Closes the preparation scopes bound to [workspace]. */
    internal fun closePreparingFor(workspace: UIPanelAPI) {
        // Close failures are ignored here. The `finally` block of `replace` closes any unpublished
        // preparation again and queues it in `pendingPreparations` if it is still open.
        preparingWorkspaces.entries.toList()
            .filter { it.value.get() === workspace }
            .forEach { runCatching { it.key.close() } }
    }

    /** Retries closing failed preparations and returns how many are still pending. */
    internal fun retryPendingCleanup(): Int {
        // The previous count is kept so that a log entry is written only when some scopes finished
        // closing.
        val before = pendingPreparations.size
        // The list is iterated over a copy, and each close is isolated, so one failing scope
        // doesn't stop the rest.
        pendingPreparations.toList().forEach { scope -> runCatching { scope.close() } }
        pendingPreparations.removeAll { it.isClosed }
        // Example: with 3 scopes pending and 2 of them closing now, one "failure" entry is logged
        // with pending=1. When all 3 close, a "success" entry is logged instead.
        if (pendingPreparations.size != before) {
            RFDebugLog.diagnostic(
                "hullmod_sidebar",
                "hullmod",
                null,
                "preparation",
                "cleanup",
                if (pendingPreparations.isEmpty()) "success" else "failure",
                if (pendingPreparations.isEmpty()) null else "preparation_cleanup_pending",
                mapOf("pending" to pendingPreparations.size)
            )
        }
        // A non-zero result makes `replace` return false before it builds anything.
        return pendingPreparations.size
    }

    /** Whether [component] is a sidebar root created by this builder. */
    internal fun isSurface(component: UIComponentAPI): Boolean =
        component is CustomPanelAPI && component.plugin is Surface

    /** Builds the sidebar for a measured plan through [replace] (SidebarReplaceAction). */
    fun build(
        dialog: UIPanelAPI,
        designSection: UIPanelAPI,
        tags: UIPanelAPI,
        table: UIPanelAPI,
        sidebarWidth: Float,
        expandedHeight: Float,
        plan: HullModLayoutPlan,
        context: PickerMeasureContext,
    ): Boolean = SidebarReplaceAction(dialog, designSection, tags, table, sidebarWidth, expandedHeight, plan, context)()

    /** Attempts to replace [vanillaSidebar] and returns whether the Luna sidebar was enabled. */
    fun replace(
        dialog: UIPanelAPI,
        vanillaSidebar: UIPanelAPI,
        tags: UIPanelAPI,
        table: UIPanelAPI,
        width: Float,
        height: Float,
        leftInset: Float,
        topInset: Float,
        buttonMetrics: ResponsiveMetrics,
        state: HullModState,
        candidates: List<HullModSpecAPI>,
        workspace: UIPanelAPI,
        filter: (Boolean) -> Unit
    ): Boolean {
        // While older preparations are still open, no new sidebar is built. The method returns
        // false and the native sidebar is left as it was.
        if (retryPendingCleanup() != 0) return false
        // Owns everything acquired before publication. The `finally` block closes it only if
        // publication never happened; after publication the `Surface` and the registry take over
        // cleanup.
        val preparation = UiResourceScope()
        // `published` tells the `finally` block whether to close the preparation.
        // `preparingSurface` chooses which cleanup step cancels the root's inputs. `preparedHost`
        // is set just before mounting, so the root is unmounted only if mounting was attempted.
        var published = false
        var preparingSurface = true
        val preparedHost = Ref.ObjectRef<UIPanelAPI?>()
        try {
            // Every failure inside becomes a logged exception and a result of false. The early
            // `return@runCatching false` exits mean the native sidebar stays in use.
            return runCatching {
                // If the tag panel doesn't return a collection of tags, the build is abandoned.
                val tagObjects = GameAccess.invoke(tags, "getAllTags") as? Collection<*>
                    ?: return@runCatching false
                // Ids that are not strings are dropped. The count check below then catches any
                // resulting mismatch with the buttons.
                val tagIds = tagObjects.mapNotNull { it as? String }
                // If the group list can't be read, the tag panel's direct child panels are used as
                // groups instead.
                val groups = (GameAccess.invoke(tags, "getGroups") as? List<*>)
                    ?.filterIsInstance<UIPanelAPI>()
                    ?: tags.childrenCopy.filterIsInstance<UIPanelAPI>()
                // Each group becomes its list of buttons, and groups without buttons are dropped
                // so they don't shift the last-group position.
                val tagButtons = groups
                    .map { it.childrenCopy.filterIsInstance<ButtonAPI>() }
                    .filter { it.isNotEmpty() }
                val tagButtonGroups = tagButtons
                val nativeButtons = tagButtonGroups.flatten()
                // Ids and flattened buttons are paired by position, so the counts must match
                // exactly and be non-zero. Example: 12 ids against 11 buttons logs a mismatch and
                // returns false.
                if (tagIds.size != nativeButtons.size || tagIds.isEmpty()) {
                    RFDebugLog.info(
                        "HullModUI: Luna tag mapping mismatch ids=${tagIds.size}, buttons=${nativeButtons.size}"
                    )
                    return@runCatching false
                }
                // A button's label is its own text. If reading the text throws or gives a blank
                // string, the tag id is used.
                val tagEntries = tagIds.zip(nativeButtons).map { (id, button) ->
                    val label = runCatching { button.text }.getOrNull()
                        ?.takeIf { it.isNotBlank() } ?: id
                    TagEntry(id, label, button)
                }
                // Maps each native button back to its entry, so the type row can reuse the pairing
                // made above.
                val tagEntriesByButton = tagEntries.associateBy { it.nativeButton }
                // At least two button groups are required before the last one is taken as the type
                // group.
                if (tagButtonGroups.size < 2) {
                    return@runCatching false
                }
                // The last native tag group holds the hull-mod type buttons.
                val typeGroupIndex = tagButtonGroups.lastIndex
                // The plugin of the new root panel. It is created before the panel so that the
                // preparation scope can cancel its input from the start.
                val surface = Surface()
                // Set as soon as `createCustom` returns. The cleanup reads it lazily, so a failure
                // before creation leaves nothing to unmount.
                var returnedRoot: CustomPanelAPI? = null
                // Root cleanup: it cancels the root's inputs only while the build is still
                // running, and it unmounts the root only if publishing had begun mounting it into
                // `preparedHost`.
                preparation.own(
                    "root",
                    release = {
                        val root = returnedRoot
                        if (root != null) {
                            if (preparingSurface) NativePanelTree.cancelInputs(root)
                            preparedHost.element?.let { NativePanelTree.unmount(it, root) }
                        }
                    }
                )
                // Input cleanup: it always cancels the surface's input. It cancels the root's
                // inputs only once `preparingSurface` is false. Together with the root step, the
                // root's inputs are cancelled by exactly one of the two, whether the scope is
                // closed mid-build or in `finally`.
                preparation.own(
                    "inputs",
                    { surface.cancelInput() },
                    {
                        if (!preparingSurface) returnedRoot?.let { NativePanelTree.cancelInputs(it) }
                    }
                )
                // Registered so that `closePreparingFor` can abort this build if its workspace
                // closes. The `finally` block always removes it.
                preparingWorkspaces[preparation] = WeakReference(workspace)
                val custom = Global.getSettings().createCustom(width, height, surface)
                    .also { returnedRoot = it }
                // The surface can only be retired here if its preparation scope was already
                // closed. In that case the build stops before any child is added.
                check(!surface.retired) { "hullmod_sidebar_root_returned_after_exit" }

                val buttonGap = buttonMetrics.buttonGap
                // The vertical gap scales with the responsive metrics. Rows inside the type grid
                // use the smaller of this gap and the button gap.
                val verticalGap = LayoutDefinitions.hullModVerticalGap * buttonMetrics.scale
                val rowHeight = buttonMetrics.rowHeight
                val typeRowHeight = HullModSidebarLayout.typeButtonRowHeight(
                    rowHeight,
                    buttonMetrics.compact,
                    LayoutDefinitions.hullModTypeRowHeight,
                    LayoutDefinitions.hullModTypeNormalRowReduction
                )
                val sourceRowHeight = LayoutDefinitions.sourceTreeRowHeight
                // Coerced to at least 1, so a zero or negative width still produces a 1-wide type
                // panel. Example: width 0 gives 1.
                val fullWidth = width.coerceAtLeast(1f)
                // The preset name is compared case-insensitively. When it matches, controls use
                // the edge-to-edge width instead of the inset content width.
                val edgeToEdge = LayoutDefinitions.activeLayoutPreset
                    .equals("ALTSTYLE", ignoreCase = true)
                val contentWidth = SidebarLayout.contentWidth(width)
                val edgeToEdgeWidth = SidebarLayout.edgeToEdgeContentWidth(width)
                val controlWidth = if (edgeToEdge) edgeToEdgeWidth else contentWidth
                // Highlight groups by id: "types", "modes", "source_tabs", "mod_sources" and
                // "designs". The linked map keeps the order of creation for syncing.
                val visualGroups = LinkedHashMap<String, SelectionVisualGroup<LunaTreeStyle.Highlight>>()
                // Assigned once the numbered group control exists. Until then `refreshHighlights`
                // skips it.
                val numberedGroups = Ref.ObjectRef<NumberedGroupControl.Handle?>()

                // Creates a group on first use; it reapplies when the colour style changes.
                fun visualGroup(id: String): SelectionVisualGroup<LunaTreeStyle.Highlight> =
                    visualGroups.getOrPut(id) { SelectionVisualGroup(VisualGroupProvider) }

                fun bindHighlight(
                    element: LunaElement,
                    groupId: String = "types",
                    current: () -> LunaTreeStyle.Highlight
                ) = calvavo.features.hullmod.bindHighlight(visualGroups, element, groupId, current)

                fun refreshHighlights() = calvavo.features.hullmod.refreshHighlights(visualGroups, numberedGroups)

                fun notifyChanged(rebuild: Boolean = true) =
                    calvavo.features.hullmod.notifyChanged(
                        table, HullModSidebarBuilder, filter, visualGroups, numberedGroups, tags, rebuild,
                    )

                fun chooseType(
                    entry: TagEntry,
                    selectedIds: () -> Set<String>,
                    update: (Set<String>) -> Unit,
                    choices: List<String>,
                    multiSelect: Boolean
                ) = calvavo.features.hullmod.chooseType(
                    table, HullModSidebarBuilder, filter, visualGroups, numberedGroups, tags,
                    entry, selectedIds, update, choices, multiSelect,
                )

                fun mountSegment(page: HullModSidebarPageView.Prepared, id: String, child: UIComponentAPI) =
                    calvavo.features.hullmod.mountSegment(page, id, child)

                fun clearFilters() = calvavo.features.hullmod.clearFilters(
                    state, dialog, table, HullModSidebarBuilder, filter, visualGroups, numberedGroups, tags,
                )
                // The type row uses the last group's buttons. Buttons without an entry are
                // skipped, and the first entry, the "all" button, is not a choice.
                val typeButtons = tagButtonGroups[typeGroupIndex]
                val typeEntries = typeButtons.mapNotNull(tagEntriesByButton::get)
                val typeChoices = typeEntries.drop(1).map { it.id }
                // The height the type grid needs at full content width, with one cell per native
                // type button.
                val typeNeededHeight = HullModSidebarLayout.types(
                    controlWidth,
                    typeButtons.size,
                    typeRowHeight,
                    buttonGap,
                    min(buttonGap, verticalGap)
                ).height
                // The type area is never smaller than the minimum number of rows plus the gaps
                // between them. Example: 2 rows of 24 with a gap of 4 gives 52.
                val typeMinimumHeight = LayoutDefinitions.hullModTypeMinRows * typeRowHeight +
                    (LayoutDefinitions.hullModTypeMinRows - 1) * min(buttonGap, verticalGap)
                // The preferred height is the larger of the minimum and the needed height, capped
                // at a fraction of the sidebar height. Example: height 600 with a ratio of 0.25
                // caps at 150, so a need of 200 becomes 150 and the rest scrolls.
                val typeMaximumHeight = height * LayoutDefinitions.hullModTypeMaxHeightRatio
                val preferredTypeHeight = max(typeMinimumHeight, typeNeededHeight).coerceAtMost(typeMaximumHeight)
                val sectionHeaderHeight = buttonMetrics.sectionHeadingOffset(
                    LayoutDefinitions.sectionHeadingHeight,
                    LayoutDefinitions.headingContentGap
                )
                val sectionGap = verticalGap
                val fixedWidth = controlWidth
                // Measures the widest single digit in the small font, so numbered group cells are
                // sized for any digit.
                val widestGroupDigit = UiPerformance.measure(
                    dialog,
                    "hullmod",
                    UiPerformance.Operation.FONT_MEASURE
                ) {
                    (0..9).maxOf { Global.getSettings().computeStringWidth(it.toString(), Fonts.DEFAULT_SMALL) }
                }
                val groupMeasurement = NumberedGroupControl.measure(
                    fixedWidth,
                    buttonMetrics,
                    widestGroupDigit
                )
                val groupGeometry = groupMeasurement.geometry
                val groupCells = groupMeasurement.grid
                val sourceSelectionMode = RefitSettings.hullModSourceSelectionMode
                val exclusiveSources = sourceSelectionMode == HullModSourceSelectionMode.EXCLUSIVE
                // Exclusive source selection shows a different hint text.
                val sourceHintKey = if (exclusiveSources) {
                    "hullmods.sourceSelectionHintExclusive"
                } else {
                    "hullmods.sourceSelectionHint"
                }
                // The hint panel is first made one row tall to measure the paragraph. Its final
                // height comes from the layout below, and it is mounted only if that height is
                // above zero.
                val hintPanel = Global.getSettings().createCustom(
                    fixedWidth,
                    rowHeight,
                    null
                )
                val hintDraft = NativeControls.prepareElement(
                    hintPanel,
                    fixedWidth,
                    rowHeight
                )
                val hintMeasure = hintDraft.element
                val hintHeight = NativeControls.paragraph(
                    hintMeasure,
                    I18n.text(sourceHintKey),
                    "tooltip"
                ).position.height
                // Splits the sidebar height among type area, fixed rows, group grid, headings,
                // hint and source region. `fits` is false when the source region can't keep its
                // minimum share.
                val sidebarBounds = HullModSidebarLayout.measure(
                    width,
                    height,
                    preferredTypeHeight,
                    rowHeight,
                    groupCells.rect.height,
                    sectionHeaderHeight,
                    hintHeight,
                    sectionGap,
                    verticalGap,
                    typeRowHeight,
                    LayoutDefinitions.hullModSourceRegionMinHeightRatio
                )
                // A sidebar too short for the source region abandons the build and keeps the
                // native sidebar.
                if (!sidebarBounds.fits) {
                    RFDebugLog.info("HullModUI: source region cannot fit within sidebar height=$height")
                    if (RefitSettings.dumpUiDiagnostics) {
                        RFDebugLog.diagnostic(
                            "hullmod_sidebar",
                            "hullmod",
                            RFDebugLog.lifecycle(dialog, "hullmod"),
                            "source_region",
                            "measure",
                            "failure",
                            "insufficient_height",
                            mapOf(
                                "sidebarHeight" to height,
                                "minimumRatio" to
                                    LayoutDefinitions.hullModSourceRegionMinHeightRatio,
                                "sourceRegionTop" to sidebarBounds.sourceRegionTop,
                                "typeHeight" to sidebarBounds.typeHeight
                            )
                        )
                    }
                    return@runCatching false
                }
                // This can be smaller than `typeNeededHeight`. The scroll content created below
                // covers the difference.
                val typeAreaHeight = sidebarBounds.typeHeight
                // Read by the heading builder when it runs, so a heading refresh draws with the
                // newly committed style.
                // The heading lease writes it when it is published.
                val committedHeadingStyle = Ref.ObjectRef<UiColorStyle>().apply { element = RefitSettings.colorStyle }
                // Without visible section headings the page gets no heading content.
                val headingContent: Map<String, UiExternalContent> =
                    if (!buttonMetrics.sectionHeadingsVisible) {
                        emptyMap()
                    } else {
                        mapOf("typeHeading" to HullModHeadingContent(fixedWidth, committedHeadingStyle))
                    }
                // Prepares the page inside the root, with one port per segment id, sized from the
                // measured bounds.
                val page = UiPerformance.measure(
                    dialog,
                    "hullmod",
                    UiPerformance.Operation.HULLMOD_PAGE_PREPARE
                ) {
                    HullModPageFactory(custom, sidebarBounds, surface, headingContent)()
                }
                // The surface needs the page for pausing, resuming and deciding whether it may
                // accept input.
                surface.page = page.tree
                // Type clicks take effect only while the surface has write authority, can prepare,
                // and the page accepts input.
                val typeQualified = { surface.canInteract() && page.tree.acceptsInput() }
                val typeTraceLifecycle = RFDebugLog.lifecycle(dialog, "hullmod")
                // Scroll and render diagnostics for the type area are sent to the debug log as
                // "types" scroll entries.
                val typeTrace = ScrollRenderDiagnostics(
                    emit = { details ->
                        RFDebugLog.diagnostic(
                            "hullmod_sidebar",
                            "hullmod",
                            typeTraceLifecycle,
                            "types",
                            "scroll",
                            "success",
                            fields = details
                        )
                    }
                )
                // The diagnostics are closed along with the preparation if the build is abandoned.
                preparation.own("type-render-diagnostics", release = { typeTrace.close() })
                // These actions are tied to this page: the predicate holds only while the surface
                // can prepare and the types port is active. Submitted commands are further
                // restricted by `typeQualified`.
                // This object is the type panel's plugin, so its render passes feed the render
                // diagnostics.
                val typeActions = TypeViewportTraceActions(typeTrace, TypeContentActiveCondition(surface, page))
                    .also { it.restrictCommands(typeQualified) }
                val typePanel = Global.getSettings().createCustom(
                    fullWidth,
                    typeAreaHeight,
                    typeActions
                )
                // Wraps the type area in scrolling content, given the visible height and the full
                // needed height.
                val typeScroll = NativeControls.autoScrollContent(
                    typePanel,
                    fullWidth,
                    typeAreaHeight,
                    typeNeededHeight
                )
                val typeContent = typeScroll.element
                // Edge-to-edge grids are capped at the edge-to-edge width. Otherwise the child
                // width rule is applied to the scroll's content width.
                val gridWidth = if (edgeToEdge) {
                    min(typeScroll.contentWidth, edgeToEdgeWidth)
                } else {
                    SidebarLayout.constrainChildWidth(width, typeScroll.contentWidth)
                }
                // The cells are measured again at the final grid width, which can differ from the
                // estimate made at control width.
                val typeCells = HullModSidebarLayout.types(
                    gridWidth,
                    typeButtons.size,
                    typeRowHeight,
                    buttonGap,
                    min(buttonGap, verticalGap)
                )
                // The grid panel's render passes only tell the diagnostics that a frame was drawn.
                val typeControls = Global.getSettings().createCustom(
                    gridWidth,
                    typeCells.height,
                    TypeContentTracePlugin(typeTrace)
                )
                UiPerformance.measure(
                    dialog,
                    "hullmod",
                    UiPerformance.Operation.HULLMOD_TYPE_CONTROLS,
                    { mapOf("types" to typeEntries.size) }
                ) {
                    // One Luna button per type entry, each placed in the cell with the same index.
                    val element = typeControls.createUIElement(gridWidth, typeCells.height, false)
                    typeEntries.forEachIndexed { index, entry ->
                        val cell = typeCells.cells[index]
                        val button = LunaElement(element, cell.width, cell.height)
                        button.addText(entry.label)
                        button.centerText()
                        button.position.inTL(cell.x, cell.y)
                        // The first button ("all") is lit when no type is selected. Every other
                        // button is lit when its id is in the selection.
                        bindHighlight(button) {
                            val selected = if (index == 0) {
                                state.selectedHullModTypes.isEmpty()
                            } else {
                                entry.id in state.selectedHullModTypes
                            }
                            if (selected) LunaTreeStyle.Highlight.SELECTED else LunaTreeStyle.Highlight.NONE
                        }
                        // The click is deferred, and `typeQualified` is checked again when it
                        // runs, so a click that arrives after input was lost does nothing.
                        button.onClick {
                            typeActions.submit {
                                if (typeQualified()) {
                                    chooseType(
                                        entry,
                                        { state.selectedHullModTypes },
                                        { state.selectedHullModTypes = it },
                                        typeChoices,
                                        Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) ||
                                            Keyboard.isKeyDown(Keyboard.KEY_RSHIFT)
                                    )
                                }
                            }
                        }
                    }
                    typeControls.addUIElement(element).inTL(0f, 0f)
                }
                // The grid sits at the left edge of the scroll content, with no offset.
                typeContent.addCustom(typeControls, 0f).position.setXAlignOffset(0f)
                NativeControls.attach(typePanel, typeScroll)
                mountSegment(page, "types", typePanel)
                // The trace is given the type panel and its scroll lazily.
                typeTrace.bind(TypeSnapshot(typePanel, typeScroll))
                val hMetrics = buttonMetrics
                // The main search control fills the "search" port's budget height. Edits rebuild
                // the filter, and clearing it clears every filter facet.
                val hSearch = UiPerformance.measure(
                    dialog,
                    "hullmod",
                    UiPerformance.Operation.HULLMOD_EDITOR_PREPARE
                ) {
                    SearchControl(
                        page.get("search").surface,
                        fixedWidth,
                        page.get("search").budget.height,
                        state.input,
                        reset = { clearFilters() },
                        popupHost = custom,
                        focusPeers = listOf(state.sourceBrowse.editor),
                        metrics = hMetrics,
                        canInteract = { surface.canInteract() && page.tree.acceptsInput() },
                        changed = { notifyChanged() }
                    )
                }
                mountSegment(page, "search", hSearch.panel)
                // Three equal cells side by side, for the priority, clear and reset buttons.
                val actionCells = HullModSidebarLayout.pair(fixedWidth, rowHeight, buttonGap, 3)
                val actionQualified = { surface.canInteract() && page.tree.acceptsInput() }
                val actionActions = DeferredUiActions { surface.canPrepare() && surface.page === page.tree }
                    .also { it.restrictCommands(actionQualified) }
                UiPerformance.measure(
                    dialog,
                    "hullmod",
                    UiPerformance.Operation.HULLMOD_ACTION_CONTROLS
                ) {
                    // The panel's plugin is `actionActions`, which runs the deferred clicks. The
                    // priority button toggles group-first ordering; the clear button runs the
                    // search control's reset, which clears every filter; the reset button only
                    // resets the search text.
                    ActionPanelBuild(
                        fixedWidth, rowHeight, actionActions, actionCells, hSearch, state, actionQualified,
                        dialog, table, HullModSidebarBuilder, filter, page, visualGroups, numberedGroups, tags,
                    )()
                }
                // Numbered item-group control, built from the measurement taken earlier. Edits
                // rebuild the filter.
                val groupControl = UiPerformance.measure(
                    dialog,
                    "hullmod",
                    UiPerformance.Operation.HULLMOD_NUMBERED_CONTROLS
                ) {
                    NumberedGroupControl.create(
                        groupMeasurement,
                        { state.selectedItemGroup },
                        { surface.canPrepare() && surface.page === page.tree },
                        { surface.canInteract() && page.tree.acceptsInput() }
                    ) { group ->
                        state.selectedItemGroup = ItemGroupControl.toggleSelection(state.selectedItemGroup, group)
                        notifyChanged()
                    }
                }
                // From now on `refreshHighlights` syncs the numbered groups as well.
                numberedGroups.element = groupControl
                mountSegment(page, "itemGroups", groupControl.panel)
                val modeCells = HullModSidebarLayout.pair(fixedWidth, rowHeight, buttonGap)
                val modeQualified = { surface.canInteract() && page.tree.acceptsInput() }
                val modeActions = DeferredUiActions { surface.canPrepare() && surface.page === page.tree }
                    .also { it.restrictCommands(modeQualified) }
                val modePanel = Global.getSettings().createCustom(
                    fixedWidth,
                    rowHeight,
                    modeActions
                )
                // Two list modes, each shown as a toggle.
                val modes = listOf(
                    HullModListMode.FAVORITES to I18n.text("hullmods.favoritesOnly"),
                    HullModListMode.BLACKLIST to I18n.text("hullmods.blacklistOnly")
                )
                UiPerformance.measure(
                    dialog,
                    "hullmod",
                    UiPerformance.Operation.HULLMOD_MODE_CONTROLS
                ) {
                    // Each mode button toggles its list mode (clicking the active one returns to
                    // NORMAL) and carries the marking hint as its tooltip.
                    MountModeGroup(
                        modePanel, modeCells, modes, modeActions, modeQualified, state, filter,
                        visualGroups, numberedGroups,
                    )()
                }
                mountSegment(page, "modes", modePanel)

                fun sourceDiagnostic(action: String) =
                    calvavo.features.hullmod.sourceDiagnostic(sourceSelectionMode, state, dialog, action)

                // The stored selection is brought into line with the current selection mode before
                // anything reads it.
                HullModSourceSelection.normalize(state, sourceSelectionMode)
                sourceDiagnostic("attach")
                // Hidden hull mods give neither mod sources nor design rows.
                val pickerHullmods = candidates.filter { !it.isHidden }
                lateinit var sourceHost: CustomPanelAPI
                // Source panels prepared here act only while the surface can prepare and still
                // shows this page. Scopes they create are retained by the surface, so its
                // `cancelInput` closes them.
                val sourceContents = HullModSourceContent(
                    { surface.canPrepare() && surface.page === page.tree },
                    { surface.retain(it) }
                ).also { it.restrictCommands { page.tree.acceptsInput() } }
                var modContent: NativeControls.ScrollContent? = null
                // The mod sources of the visible hull mods. Their ids define which mod selections
                // stay valid.
                val modSources = HullModSources.build(pickerHullmods)
                // Only mods present in this dialog may stay selected.
                val availableSourceIds = modSources.mapTo(LinkedHashSet()) { it.id }
                state.selectedHullModSourceIds =
                    state.selectedHullModSourceIds.filterTo(LinkedHashSet()) { availableSourceIds.contains(it) }
                var modPanel: CustomPanelAPI? = null
                val designOwners = HullModSources.designOwners(pickerHullmods)
                // Owners in display order: the vanilla design owner first, then every mod id
                // except the sentinel id, then the shared owner. Designs whose owner isn't in this
                // list never appear in the design tree.
                val ownerOrder = listOf("design:vanilla") +
                    modSources.map { it.id }
                        .filter { it != "__calvavo_vanilla__" } +
                    "design:shared"
                // Design names are the trimmed, non-empty manufacturers, without duplicates,
                // sorted case-insensitively.
                val designEntries = pickerHullmods
                    .mapNotNull { spec -> spec.manufacturer?.trim()?.takeIf { it.isNotEmpty() } }
                    .distinct()
                    .sortedBy { it.lowercase() }
                    .map { design -> Pair(design, designOwners.ownerFor(design)) }
                // Design names grouped by owner. Each group keeps the sorted order.
                val designsByOwner = designEntries.groupBy({ it.second }, { it.first })
                val designContent = Ref.ObjectRef<NativeControls.ScrollContent?>()
                val designElements = mutableListOf<LunaElement>()
                val sourceSearchState = state.sourceBrowse.editor
                // A placeholder until `showSource` exists. The source search calls through this
                // variable, so its edits rebuild whichever source view is shown.
                var refreshSourcePresentation: () -> Unit = {}
                // The source search is always one row tall, and it edits the source browse query
                // kept in state.
                val sourceSearch = UiPerformance.measure(
                    dialog,
                    "hullmod",
                    UiPerformance.Operation.HULLMOD_EDITOR_PREPARE
                ) {
                    SearchControl(
                        page.get("sourceSearch").surface,
                        fixedWidth,
                        rowHeight,
                        sourceSearchState,
                        reset = {
                            sourceSearchState.currentSearch = ""
                            state.sourceBrowse.query = ""
                            refreshSourcePresentation()
                        },
                        popupHost = custom,
                        placeholderKey = "source.searchPlaceholder",
                        plainText = true,
                        initialPlainSubmitted = state.sourceBrowse.query,
                        focusPeers = listOf(state.input),
                        metrics = buttonMetrics,
                        canInteract = { surface.canInteract() && page.tree.acceptsInput() },
                        // The source rows read the browse query, so the typed text is copied there.
                        changed = {
                            state.sourceBrowse.query = sourceSearchState.currentSearch
                            refreshSourcePresentation()
                        }
                    )
                }
                mountSegment(page, "sourceSearch", sourceSearch.panel)
                sourceSearch.usePanelReset(hSearch.resetAction)
                val tabQualified = { surface.canInteract() && page.tree.acceptsInput() }
                val tabActions = DeferredUiActions { surface.canPrepare() && surface.page === page.tree }
                    .also { it.restrictCommands(tabQualified) }
                val tabCells = HullModSidebarLayout.pair(fixedWidth, rowHeight, buttonGap)
                val tabPanel = Global.getSettings().createCustom(fixedWidth, rowHeight, tabActions)
                // Full-width host for the source region. It holds only the active source panel at
                // any time.
                sourceHost = Global.getSettings().createCustom(width, sidebarBounds.sourceHeight, null)
                var activeSourcePanel: CustomPanelAPI? = null
                var designPanel: CustomPanelAPI? = null

                // Builds a scrolling list of source rows. A plain select is multi only outside
                // exclusive mode, while a toggle always asks for multi.
                fun sourcePanel(
                    panelHeight: Float,
                    labels: List<String>,
                    isSelected: (Int) -> Boolean,
                    applySelection: (Int, Boolean) -> Unit
                ): CustomPanelAPI = sourceContents.prepare(width, panelHeight) { panel, actions ->
                    val contentHeight = SidebarLayout.rowsHeight(labels.size, sourceRowHeight, buttonGap)
                    val tree = SourceTreeControl(
                        panel,
                        width,
                        panelHeight,
                        contentHeight,
                        sourceRowHeight,
                        buttonGap,
                        labels.size
                    ) { available ->
                        if (edgeToEdge) {
                            min(available, edgeToEdgeWidth)
                        } else {
                            SidebarLayout.constrainChildWidth(width, available)
                        }
                    }
                    // Kept so `showSource` can save and restore this list's scroll offset.
                    modContent = tree.scroll
                    val rows = labels.mapIndexed { index, label ->
                        HullModSourceRows.Row(
                            label,
                            highlight = HullModRowHighlight(isSelected, index),
                            select = { applySelection(index, !exclusiveSources) },
                            secondary = { applySelection(index, true) }
                        )
                    }
                    // The rows tree may be null. Only a non-null tree is retained with the panel
                    // and logged.
                    val rowsTree = HullModSourceRows.mountLuna(
                        tree,
                        if (edgeToEdge) {
                            min(tree.scroll.contentWidth, edgeToEdgeWidth)
                        } else {
                            SidebarLayout.constrainChildWidth(width, tree.scroll.contentWidth)
                        },
                        rows,
                        sourceRowHeight,
                        buttonGap,
                        { sourceContents.isAvailable(panel) },
                        { scope -> sourceContents.retainChild(panel, scope) },
                        visualGroup("mod_sources"),
                        { command -> actions.submit(command) },
                        canInteract = {
                            sourceContents.isAvailable(panel) &&
                                state.sourceBrowse.view == HullModSourceView.MOD &&
                                activeSourcePanel?.let { NativePanelTree.isDirectChild(sourceHost, it) } == true
                        }
                    )
                    rowsTree?.let { sourceContents.retainRows(panel, it) }
                    tree.mount()
                    rowsTree?.let {
                        RFDebugLog.diagnostic(
                            "hullmod_source_selection",
                            "hullmod",
                            RFDebugLog.lifecycle(dialog, "hullmod"),
                            "mod_rows",
                            "mount",
                            "success",
                            fields = mapOf(
                                "assembly" to "shared-ui-tree",
                                "rootIdentity" to it.identity(),
                                "leaves" to labels.size
                            )
                        )
                    }
                }

                // A mod source stays visible when the browse query matches its name plus id,
                // signalled by a non-null result.
                fun visibleModSources(): List<ModSource> = modSources.filter { source ->
                    SourceTreeBrowse.children(
                        state.sourceBrowse.query,
                        source.name + ' ' + source.id,
                        listOf(source.id)
                    ) { id: String -> id } != null
                }

                // Drops the old "mod_sources" highlight group so the new rows register in a fresh
                // one. Row 0 is "all". A query with no matches shows a single placeholder row.
                fun buildModPanel(): CustomPanelAPI {
                    visualGroups.remove("mod_sources")
                    val visible = visibleModSources()
                    val labels = listOf(I18n.text("hullmods.allModSources")) +
                        if (visible.isEmpty() && state.sourceBrowse.query.isNotBlank()) {
                            listOf(I18n.text("source.noMatches"))
                        } else {
                            visible.map { it.name }
                        }
                    return UiPerformance.measure(
                        dialog,
                        "hullmod",
                        UiPerformance.Operation.MOD_SOURCE_ROWS,
                        { mapOf("sourceRows" to labels.size) }
                    ) {
                        sourcePanel(
                            sidebarBounds.sourceHeight,
                            labels,
                            { index ->
                                if (index == 0) {
                                    // "All" is lit when no mod source is selected. Other rows look
                                    // up `visible[index - 1]`, so the placeholder row (index 1
                                    // with nothing visible) is never lit.
                                    state.selectedHullModSourceIds.isEmpty()
                                } else {
                                    visible.getOrNull(index - 1)
                                        ?.let { it.id in state.selectedHullModSourceIds } == true
                                }
                            },
                            { index, multi ->
                                // The visible row is turned into its 1-based index in the full
                                // list; "all" and the placeholder row give 0 (no source).
                                val chosen = visible.getOrNull(index - 1)?.id?.let { id ->
                                    modSources.indexOfFirst { it.id == id } + 1
                                } ?: 0
                                // The full list of mod ids is passed, not just the visible ones,
                                // so the selection is applied against every source.
                                HullModSourceSelection.selectMod(
                                    state,
                                    modSources.map { it.id },
                                    chosen,
                                    multi,
                                    sourceSelectionMode
                                )
                                sourceDiagnostic("select_mod")
                                // The native rows are made again, so rows of a mod chosen away earlier come back.
                                notifyChanged()
                            }
                        )
                    }
                }

                // The outer design panel stays in place while the query changes. Only its inner
                // rows panel is rebuilt by `rebuildDesignTree`: a collapsible tree with one row per
                // design owner and that owner's designs below it.
                fun buildDesignPanel(): CustomPanelAPI =
                    sourceContents.prepare(width, sidebarBounds.sourceHeight) { designPanel, _ ->
                        // Row content here is current only while the design panel is current. Its
                        // scopes are retained through the outer source content.
                        val rowContents = HullModSourceContent(
                            DesignRowIsAvailable(sourceContents, designPanel),
                            DesignRowRetain(sourceContents, designPanel)
                        ).also { it.restrictCommands(DesignRowCanSubmit(sourceContents, designPanel)) }
                        sourceContents.retainChildContent(designPanel, rowContents)
                        val rowsPanel = Ref.ObjectRef<CustomPanelAPI?>()
                        val rebuildDesignTree = Ref.ObjectRef<() -> Unit>()
                        rebuildDesignTree.element = DesignPanelRebuild(
                            dialog, designElements, designContent, visualGroups, state, ownerOrder,
                            rowContents, rowsPanel, designPanel, designsByOwner, designOwners, width,
                            sidebarBounds, sourceRowHeight, buttonGap, edgeToEdge, edgeToEdgeWidth,
                            designEntries, exclusiveSources, sourceSelectionMode, table,
                            HullModSidebarBuilder, filter, rebuildDesignTree, sourceContents,
                            Ref.ObjectRef<CustomPanelAPI?>().apply { element = sourceHost },
                            numberedGroups, tags,
                        )
                        // The first tree is built when the design panel is prepared.
                        rebuildDesignTree.element()
                    }

                fun showSource(view: HullModSourceView, rebuild: Boolean = false) {
                    // Remember the scroll offset of the view being left.
                    if (activeSourcePanel != null) {
                        // The offset is read from the list of the view that was shown before, not
                        // the one being switched to.
                        val offset = if (state.sourceBrowse.view == HullModSourceView.MOD) {
                            modContent?.scroller?.yOffset
                        } else {
                            designContent.element?.scroller?.yOffset
                        }
                        if (offset != null) {
                            state.sourceBrowse.scroll.save(state.sourceBrowse.view, offset)
                        }
                    }
                    // Any failure while building the target panel is caught, so it can be judged
                    // by whether a panel is already shown.
                    runCatching {
                        if (view == HullModSourceView.MOD) {
                            // A panel is built only the first time or when a rebuild is asked for.
                            // Switching tabs otherwise reuses the cached panel.
                            if (rebuild || modPanel == null) {
                                modPanel = sourceContents.replace(modPanel, ::buildModPanel)
                            }
                            modPanel!!
                        } else {
                            if (rebuild || designPanel == null) {
                                // Cleared so that only the freshly built design tree sets the
                                // design scroll content.
                                designContent.element = null
                                designPanel = sourceContents.replace(designPanel, ::buildDesignPanel)
                            }
                            designPanel!!
                        }
                    }.fold(
                        onSuccess = { panelToShow ->
                            sourceContents.discardPending()
                            activeSourcePanel?.let { NativePanelTree.unmount(sourceHost, it) }
                            state.sourceBrowse.view = view
                            activeSourcePanel = panelToShow
                            sourceHost.addComponent(panelToShow).inTL(0f, 0f)
                            val scroll = if (view == HullModSourceView.MOD) modContent else designContent.element
                            scroll?.scroller?.let { scroller ->
                                val maximum = (scroll.contentHeight - scroll.viewportHeight).coerceAtLeast(0f)
                                // The saved offset is clamped to the scrollable range. Example:
                                // content 400 in a 300 viewport allows at most 100.
                                scroller.yOffset = state.sourceBrowse.scroll.restore(view, maximum)
                            }
                            refreshHighlights()
                        },
                        onFailure = { error ->
                            // Without a shown source panel the failure is fatal.
                            if (activeSourcePanel == null) throw error
                            RFDebugLog.diagnostic(
                                "hullmod_source_selection",
                                "hullmod",
                                RFDebugLog.lifecycle(dialog, "hullmod"),
                                "source",
                                "mount",
                                "failure",
                                "source_surface_unavailable",
                                mapOf("view" to view.name)
                            )
                        }
                    )
                }

                // Query edits rebuild the current view, not the other one.
                refreshSourcePresentation = { showSource(state.sourceBrowse.view, true) }
                UiPerformance.measure(
                    dialog,
                    "hullmod",
                    UiPerformance.Operation.HULLMOD_SOURCE_TABS
                ) {
                    val element = tabPanel.createUIElement(fixedWidth, rowHeight, false)
                    listOf(
                        HullModSourceView.MOD to I18n.text("hullmods.sourceMods"),
                        HullModSourceView.DESIGN to I18n.text("hullmods.sourceDesigns")
                    ).forEachIndexed { index, (view, label) ->
                        val cell = tabCells[index]
                        val button = LunaElement(element, cell.width, cell.height)
                        button.addText(label)
                        button.centerText()
                        button.position.inTL(cell.x, cell.y)
                        bindHighlight(button, "source_tabs") {
                            if (state.sourceBrowse.view == view) {
                                LunaTreeStyle.Highlight.SELECTED
                            } else {
                                LunaTreeStyle.Highlight.NONE
                            }
                        }
                        button.onClick {
                            tabActions.submit {
                                // Clicking the tab of the view already shown does nothing.
                                if (tabQualified() && state.sourceBrowse.view != view) showSource(view)
                            }
                        }
                    }
                    tabPanel.addUIElement(element).inTL(0f, 0f)
                }
                // The first call has no panel shown yet, so a build failure here throws and aborts
                // the sidebar.
                showSource(state.sourceBrowse.view)
                mountSegment(page, "sourceTabs", tabPanel)
                // The hint takes the height the layout gave it. At zero height it is neither
                // mounted nor placed.
                val hintBounds = sidebarBounds.nodes.getValue("sourceHint")
                hintPanel.position.setSize(fixedWidth, hintBounds.height)
                hintMeasure.position.setSize(fixedWidth, hintBounds.height)
                if (hintBounds.height > 0f) {
                    hintDraft.mount(hintPanel, 0f, 0f)
                    mountSegment(page, "sourceHint", hintPanel)
                }
                mountSegment(page, "source", sourceHost)
                // The new sidebar must go into the same parent as the native table. Otherwise the
                // build is abandoned before anything visible changes.
                val parent = vanillaSidebar.parent ?: return@runCatching false
                if (table.parent !== parent) {
                    RFDebugLog.info("HullModUI: sidebar and UITable are no longer siblings; enhanced sidebar skipped")
                    return@runCatching false
                }
                // Kept so the native sidebar's opacity can be restored if publishing fails.
                val oldOpacity = vanillaSidebar.opacity
                // Earlier sidebars from this builder in the same parent. They are unmounted on
                // publish and mounted again on rollback.
                val previousSurfaces = parent.childrenCopy.filter { isSurface(it) }
                try {
                    UiPerformance.measure(
                        dialog,
                        "hullmod",
                        UiPerformance.Operation.HULLMOD_CONTROL_PUBLISH
                    ) {
                        // Mounts the root at the insets (the preparation's root cleanup can then
                        // unmount it from this parent), hides the native sidebar, records the
                        // publication, hands each page port the controls it owns, publishes the
                        // page and only then unmounts the earlier sidebars.
                        HullModSidebarMountAction(
                            preparedHost, parent, custom, leftInset, topInset, vanillaSidebar, ownerOrder,
                            dialog, surface, workspace, page, typeActions, actionActions, modeActions,
                            tabActions, groupControl, hSearch, sourceSearch, sourceContents, previousSurfaces,
                            visualGroups, numberedGroups, designsByOwner, width, height, edgeToEdge,
                            fixedWidth, gridWidth, contentWidth, typeScroll, typeNeededHeight, sidebarBounds,
                            modSources, rowHeight, buttonGap, designContent, modePanel, tabPanel,
                            groupGeometry, groupCells, widestGroupDigit, typeButtons, designEntries,
                            tagEntries, typeTrace,
                        )()
                    }
                } catch (error: Throwable) {
                    // Undo the partial publication and restore the previous sidebars.
                    runCatching { NativePanelTree.unmount(parent, custom) }
                        .exceptionOrNull()?.let(error::addSuppressed)
                    runCatching { vanillaSidebar.opacity = oldOpacity }
                        .exceptionOrNull()?.let(error::addSuppressed)
                    previousSurfaces.forEach { old ->
                        runCatching { NativePanelTree.mountOnce(parent, old) }
                            .exceptionOrNull()?.let(error::addSuppressed)
                    }
                    // Rethrowing makes the build return false. The `finally` block then closes the
                    // preparation.
                    throw error
                }
                // The last style a heading refresh was attempted with. It is set before the
                // refresh, so a style whose refresh is rejected is not tried again, and the
                // committed style changes only when the heading lease is published.
                val headingAttempt = Ref.ObjectRef<UiColorStyle>().apply { element = RefitSettings.colorStyle }
                // The locale the contents were built in. Any other locale triggers a full rebuild
                // with the same inputs; the new build finds this sidebar among the earlier ones and
                // unmounts it.
                val contentLocale = I18n.locale
                surface.onPresentation = HullModSidebarLocaleRefresh(
                    contentLocale, surface, state, HullModSidebarBuilder, dialog, vanillaSidebar, tags,
                    table, width, height, leftInset, topInset, buttonMetrics, candidates, workspace,
                    filter, hSearch, sourceSearch, headingContent, headingAttempt, committedHeadingStyle,
                    page, visualGroups, numberedGroups,
                )
                // Registered before input is enabled, so a failure below still leaves the retired
                // sidebar where `retryPublishedCleanup` can find it.
                publishedSurfaces[surface] = checkNotNull(surface.publication)
                // From here on, the `finally` block leaves the preparation open. The surface and
                // the registry now own cleanup.
                published = true
                try {
                    // Inputs of the unmounted earlier sidebars are cancelled before the new one
                    // gains write authority.
                    previousSurfaces.forEach { NativePanelTree.cancelInputs(it) }
                    checkNotNull(surface.publication).writeAuthorized = true
                    page.tree.published()
                    check(hSearch.isPublishedInput && sourceSearch.isPublishedInput) {
                        "hullmod_search_publication_failed"
                    }
                } catch (failure: Throwable) {
                    // A failure after registration retires the new surface before the build
                    // reports false. Its registry entry lets `retryPublishedCleanup` release it.
                    surface.retireInput()
                    throw failure
                }
                RFDebugLog.diagnostic(
                    "hullmod_sidebar",
                    "hullmod",
                    RFDebugLog.lifecycle(dialog, "hullmod"),
                    "sidebar",
                    "attach",
                    "success",
                    fields = mapOf(
                        "assembly" to "shared-ui-tree",
                        "rootIdentity" to page.tree.identity(),
                        "groupInputOwner" to "page-port"
                    )
                )
                true
            }.onFailure { error ->
                log.error("HullModUI Luna sidebar exception", error)
                RFDebugLog.error("HullModUI Luna sidebar exception", error)
            }.getOrDefault(false)
        } finally {
            // Cleared before closing, so the input cleanup, not the root cleanup, cancels the
            // root's inputs on this path.
            preparingSurface = false
            preparingWorkspaces.remove(preparation)
            if (!published) {
                // Closing happens only for builds that never published. A close failure is logged
                // with the steps still pending.
                val failure = runCatching { preparation.close() }.exceptionOrNull()
                // Scopes that could not close are retried before the next build.
                if (!preparation.isClosed) pendingPreparations += preparation
                if (failure != null) RFDebugLog.diagnostic(
                    "hullmod_sidebar",
                    "hullmod",
                    RFDebugLog.lifecycle(dialog, "hullmod"),
                    "preparation",
                    "cleanup",
                    "failure",
                    "preparation_cleanup_pending",
                    mapOf("pending" to pendingPreparations.size, "steps" to preparation.pendingKeys)
                )
            }
        }
    }

    /**
     * The weak references keep the registry from holding the dialog, workspace or panels alive.
     * `writeAuthorized` gates input, while `pending` and `signature` carry the state of
     * `releasePublished` between attempts.
     */
    internal class Published(
        workspace: UIPanelAPI,
        dialog: UIPanelAPI,
        panel: CustomPanelAPI,
        host: UIPanelAPI
    ) {
        val workspace = WeakReference(workspace)
        val dialog = WeakReference(dialog)
        val panel = WeakReference(panel)
        val host = WeakReference(host)
        var writeAuthorized = false
        var pending: UiResourceScope? = null
        var signature: List<String>? = null

        /** Whether the sidebar root is still mounted in its host, dialog and workspace. */
        fun mounted(): Boolean {
            // A collected panel, host, dialog or workspace counts as not mounted.
            val root = panel.get() ?: return false
            val parent = host.get() ?: return false
            val window = dialog.get() ?: return false
            val workspaceRoot = workspace.get() ?: return false
            return NativePanelTree.isDirectChild(parent, root) &&
                NativePanelTree.isMountedUnder(window, parent) &&
                NativePanelTree.isMountedUnder(workspaceRoot, window)
        }
    }

    /**
     * Plugin of the sidebar root, and the state machine of its input. It is prepared, then
     * published with write authority, and finally retired, after which it can't be revived.
     */
    internal class Surface : BaseCustomUIPanelPlugin(), CancellableUiInput {
        /**
         * The game state in which the surface was created. It is compared by identity against the
         * current state.
         */
        val scene = Global.getCurrentState()
        var page: UiTreeHandle? = null
        /**
         * One-way flag, set only through `retireInput`.
         */
        var retired = false
            private set
        /**
         * Scopes retained by source content. `cancelInput` closes them.
         */
        private val resources = mutableListOf<UiResourceScope>()
        var onPresentation: (() -> Unit)? = null
        var pauseError: String? = null
        var publication: Published? = null

        val active: Boolean
            get() = canInteract()

        fun pauseInput() {
            // A retired surface is left alone, so its page is not deactivated again.
            if (!retired) page?.deactivate()
        }

        fun resumeInput() {
            // A surface that can't prepare is skipped silently. Otherwise the page must end up
            // ACTIVE, or this throws.
            if (!canPrepare()) return
            page?.reactivate()
            check(page?.state() == UiTreeState.ACTIVE) { "hullmod_page_resume_refused" }
        }

        /**
         * A null publication counts as mounted, so controls can prepare during the build. An
         * exception from `mounted()` counts as not mounted.
         */
        fun canPrepare(): Boolean =
            !retired &&
                scene === Global.getCurrentState() &&
                runCatching { publication?.mounted() != false }.getOrDefault(false)

        /**
         * Input requires write authority, the ability to prepare, and a page that accepts input.
         * Before publication the first fails, and after `retireInput` all three do.
         */
        fun canInteract(): Boolean =
            publication?.writeAuthorized == true &&
                canPrepare() &&
                page?.acceptsInput() == true

        /**
         * Closed scopes are pruned on each call, so the list holds only scopes still open.
         */
        fun retain(scope: UiResourceScope) {
            resources.removeAll { it.isClosed }
            resources += scope
        }

        fun retireInput() {
            // Write authority is dropped together with the flag, so `canInteract` fails at once.
            publication?.writeAuthorized = false
            retired = true
        }

        override fun cancelInput() {
            retireInput()
            // The hook is cleared, so a later sync can't rebuild or refresh this sidebar.
            onPresentation = null
            var failure: Throwable? = null
            // Close in reverse order of acquisition and report the first failure.
            resources.asReversed().forEach { scope ->
                try {
                    scope.close()
                } catch (error: Throwable) {
                    val current = failure
                    if (current == null) {
                        failure = error
                    } else if (current !== error) {
                        current.addSuppressed(error)
                    }
                }
            }
            // Scopes that failed to close stay in the list, so a later cancel tries them again.
            resources.removeAll { it.isClosed }
            failure?.let { throw it }
        }
    }

    /**
     * One native tag button paired with its id and its display label.
     */
    internal data class TagEntry(
        val id: String,
        val label: String,
        val nativeButton: ButtonAPI
    )
}

/*
 * The sidebar's shared steps. The builder's controls call them with what they act on: the table
 * and tag panel, the filter callback, the highlight groups and the numbered group handle.
 */

/** Re-reads state into every highlight group and the numbered groups. Every path that changes filters calls this before repainting. */
internal fun refreshHighlights(
    visualGroups: Map<String, SelectionVisualGroup<LunaTreeStyle.Highlight>>,
    numberedGroups: Ref.ObjectRef<NumberedGroupControl.Handle?>,
) {
    visualGroups.values.forEach { it.sync() }
    numberedGroups.element?.sync()
}

/** Binds [element]'s highlight into the group [groupId] ("types" when null), creating the group on first use. */
internal fun bindHighlight(
    visualGroups: LinkedHashMap<String, SelectionVisualGroup<LunaTreeStyle.Highlight>>,
    element: LunaElement,
    groupId: String?,
    current: () -> LunaTreeStyle.Highlight,
) {
    SourceBrowserPresentation.bind(
        element,
        visualGroups.getOrPut(groupId ?: "types") { SelectionVisualGroup(VisualGroupProvider) },
        current,
    )
}

/**
 * With `rebuild` true (search, numbered-group, type, source and design edits, Clear filters), the
 * native tags are rechecked and the filter is told to rebuild. The table scroll is restored in
 * `finally`, even if the filter throws.
 */
internal fun notifyChanged(
    table: UIPanelAPI,
    builder: HullModSidebarBuilder,
    filter: (Boolean) -> Unit,
    visualGroups: LinkedHashMap<String, SelectionVisualGroup<LunaTreeStyle.Highlight>>,
    numberedGroups: Ref.ObjectRef<NumberedGroupControl.Handle?>,
    tags: UIPanelAPI,
    rebuild: Boolean = true,
) {
    // Filtering rebuilds the table; keep its scroll position.
    val tableScroller = NativeTableAdapter.saveScroll(table)
    try {
        refreshHighlights(visualGroups, numberedGroups)
        if (rebuild) {
            // A failure of the native recheck is ignored, so the filter still runs.
            runCatching { GameAccess.invoke(tags, "checkAll") }
        }
        filter(rebuild)
    } finally {
        NativeTableAdapter.restoreScroll(tableScroller)
    }
}

internal fun chooseType(
    table: UIPanelAPI,
    builder: HullModSidebarBuilder,
    filter: (Boolean) -> Unit,
    visualGroups: LinkedHashMap<String, SelectionVisualGroup<LunaTreeStyle.Highlight>>,
    numberedGroups: Ref.ObjectRef<NumberedGroupControl.Handle?>,
    tags: UIPanelAPI,
    entry: HullModSidebarBuilder.TagEntry,
    selectedIds: () -> Set<String>,
    update: (Set<String>) -> Unit,
    choices: List<String>,
    multiSelect: Boolean,
) {
    // Choice 0 is the "all" entry, which is not among the choices.
    val choice = choices.indexOf(entry.id) + 1
    // An empty selection means every choice is on. Example: choices [A, B, C] with
    // nothing selected give [true, true, true], and with {B} selected give [false,
    // true, false].
    val current = choices.map { selectedIds().isEmpty() || it in selectedIds() }
    // The caller sets `multiSelect` while either Shift key is held. Otherwise the
    // selection is single and optional.
    val next = if (multiSelect) {
        FilterSelection.groupSelection(current, choice, true)
    } else {
        FilterSelection.optionalSingleSelection(current, choice)
    }
    // An all-on result is stored as the empty set, the "all" form. Otherwise the
    // chosen ids are kept in choice order. Example: [true, false, true] is stored
    // as {A, C}.
    update(
        if (next.all { it }) {
            emptySet()
        } else {
            choices.indices.filterTo(LinkedHashSet()) { next[it] }
                .mapTo(LinkedHashSet()) { choices[it] }
        }
    )
    // The native rows are made again, so rows of a type chosen away earlier come back.
    notifyChanged(table, builder, filter, visualGroups, numberedGroups, tags)
}

/**
 * Places a prepared control into the page port named `id`. The control's height must equal the
 * port's budget within 0.01, and a mismatch throws, which aborts the whole build.
 */
internal fun mountSegment(page: HullModSidebarPageView.Prepared, id: String, child: UIComponentAPI) {
    val port = page.get(id)
    check(abs(child.position.height - port.budget.height) <= 0.01f) {
        "$id: measured_height_mismatch"
    }
    NativePanelTree.mountOnce(port.surface, child)
    // The control is pinned to the top-left of its port.
    child.position.inTL(0f, 0f)
}

/**
 * Counts the filter facets that are active before clearing, for the diagnostic. Example: search
 * text plus one selected type gives 2.
 */
internal fun clearFilters(
    state: HullModState,
    dialog: UIPanelAPI,
    table: UIPanelAPI,
    builder: HullModSidebarBuilder,
    filter: (Boolean) -> Unit,
    visualGroups: LinkedHashMap<String, SelectionVisualGroup<LunaTreeStyle.Highlight>>,
    numberedGroups: Ref.ObjectRef<NumberedGroupControl.Handle?>,
    tags: UIPanelAPI,
) {
    val activeFacets = listOf(
        state.input.currentSearch.isNotBlank(),
        state.selectedHullModTypes.isNotEmpty(),
        state.selectedHullModSourceIds.isNotEmpty(),
        state.selectedHullModDesigns.isNotEmpty(),
        state.listMode != HullModListMode.NORMAL
    ).count { it }
    state.clearFilters()
    // The native rows are made again, so rows an earlier filter removed come back.
    notifyChanged(table, builder, filter, visualGroups, numberedGroups, tags)
    if (RefitSettings.dumpUiDiagnostics) {
        RFDebugLog.diagnostic(
            "hullmod_filters",
            "hullmod",
            RFDebugLog.lifecycle(dialog, "hullmod"),
            null,
            "clear",
            "success",
            fields = mapOf("activeFacetsBefore" to activeFacets)
        )
    }
}

/**
 * Logs the source selection mode, view and selection counts when UI diagnostics are on. The
 * signature is the same four values joined with colons.
 */
internal fun sourceDiagnostic(
    sourceSelectionMode: HullModSourceSelectionMode,
    state: HullModState,
    dialog: UIPanelAPI,
    action: String,
) {
    if (!RefitSettings.dumpUiDiagnostics) return
    val signature = "${sourceSelectionMode.name}:${state.sourceBrowse.view.name}:" +
        "${state.selectedHullModSourceIds.size}:${state.selectedHullModDesigns.size}"
    // Repeated attaches with an unchanged selection are not logged again.
    if (action == "attach" && HullModSidebarBuilder.sourceModeSnapshots[dialog] == signature) return
    // Stored for every action, so an "attach" right after a selection compares
    // against the newest state.
    HullModSidebarBuilder.sourceModeSnapshots[dialog] = signature
    RFDebugLog.diagnostic(
        "hullmod_source_selection",
        "hullmod",
        RFDebugLog.lifecycle(dialog, "hullmod"),
        null,
        action,
        "success",
        fields = mapOf(
            "mode" to sourceSelectionMode.name,
            "view" to state.sourceBrowse.view.name,
            "modCount" to state.selectedHullModSourceIds.size,
            "designCount" to state.selectedHullModDesigns.size
        )
    )
}

/**
 * Applies design choices (indices into designEntries) through HullModSourceSelection; multi holds
 * only outside exclusive mode.
 */
internal fun applyDesignSelection(
    designEntries: List<Pair<String, String>>,
    state: HullModState,
    exclusiveSources: Boolean,
    sourceSelectionMode: HullModSourceSelectionMode,
    dialog: UIPanelAPI,
    table: UIPanelAPI,
    builder: HullModSidebarBuilder,
    filter: (Boolean) -> Unit,
    visualGroups: LinkedHashMap<String, SelectionVisualGroup<LunaTreeStyle.Highlight>>,
    numberedGroups: Ref.ObjectRef<NumberedGroupControl.Handle?>,
    tags: UIPanelAPI,
    choices: Set<Int>,
    multi: Boolean,
) {
    val allDesigns = designEntries.map { it.first }
    HullModSourceSelection.selectDesign(
        state,
        allDesigns,
        choices,
        multi && !exclusiveSources,
        sourceSelectionMode
    )
    sourceDiagnostic(sourceSelectionMode, state, dialog, "select_design")
    // The native rows are made again, so rows of a design chosen away earlier come back.
    notifyChanged(table, builder, filter, visualGroups, numberedGroups, tags)
}
