/*
 * Builds and drives a source filter inside a picker: a summary caption, optional browse tabs, a
 * search field and a scrollable tree of mod sources or grouped design types whose rows change the
 * shared PickerState. The class is both the custom panel plugin and the input surface. The
 * constructor measures a layout, compiles a candidate geometry and bindings, prepares a native
 * fragment and activates it. Row input goes through submit, which queues at most one action;
 * advance runs it on a later frame if it is still admitted and the panel is still mounted under
 * the picker, then resyncs highlights and refreshes either presentation or results. An update must
 * pass allowsUpdate before prepareUpdate, and cancelInput retires the tree for good and closes
 * every resource it owns.
 */
package calvavo.ui.controls

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.ScrollPanelAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import lunalib.lunaUI.elements.LunaElement
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiInputAdmission
import calvavo.api.ui.UiTreeBindings
import calvavo.api.ui.UiTreeDriveMode
import calvavo.diagnostics.RFDebugLog
import calvavo.game.ui.NativePanelTree
import calvavo.localization.I18n
import calvavo.search.PickerState
import calvavo.sources.HullModSourceView
import calvavo.sources.ModSource
import calvavo.sources.SourceCatalogs
import calvavo.sources.SourceChoices
import calvavo.sources.SourceTreeState
import calvavo.ui.input.InputBinding
import calvavo.ui.input.UiSurfacePart
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.layout.SourceBrowserLayout
import calvavo.ui.layout.UiGeometryCompilation
import calvavo.ui.style.LunaTreeStyle

/**
 * collapsed and toggleCollapsed default to the SourceTreeState defaults, and contentActive
 * defaults to canInteract, so by default losing interaction also counts as inactive content;
 * modOnly removes the browse tabs, and registerSurface receives the panel before any layout work.
 */
internal class ModSourceTree(
    parent: UIPanelAPI,
    internal val width: Float,
    internal var height: Float,
    internal val rowHeight: Float,
    internal val gap: Float,
    internal val picker: UIPanelAPI,
    internal val state: PickerState,
    sources: List<ModSource>,
    visibleRows: Int,
    internal val nodeId: String,
    internal val metrics: ResponsiveMetrics,
    internal val refreshPresentation: () -> Unit,
    internal val refreshResults: () -> Unit,
    internal val collapsed: (String, Boolean) -> Boolean = SourceTreeState::isCollapsed,
    internal val toggleCollapsed: (String, Boolean) -> Unit = SourceTreeState::toggle,
    internal val canInteract: () -> Boolean = { true },
    internal val orderSources: Boolean = false,
    internal val modOnly: Boolean = false,
    internal val contentActive: () -> Boolean = canInteract,
    registerSurface: (CustomPanelAPI) -> Unit = {}
) : BaseCustomUIPanelPlugin(), UiSurfacePart {

    // A tree action deferred until the next advance, run only if still admitted then.
    internal data class Pending(
        val owner: Any,
        val action: () -> Unit,
        val admitted: () -> Boolean
    )

    companion object {
        internal val staticContentActive: (ModSourceTree) -> List<String> =
            { SourceChoices.activeLabels(it.state) }

        /**
         * True only while the context accepts input, the owner is qualified, and the browse view
         * and query still equal the values captured when the body was mounted; in MOD view the
         * known mod map must still match its snapshot, in other views both design maps must. For
         * example, typing one character changes the query, so rows of the old body stop qualifying
         * until a new body is mounted.
         */
        internal fun bodyContentQualified(
            context: UiContentPreparation,
            owner: ModSourceTree,
            mountedView: HullModSourceView,
            mountedQuery: String,
            knownMods: Map<String, String>,
            knownDesigns: Map<String, List<String>>,
            knownDesignNames: Map<String, String>
        ): Boolean {
            return context.acceptsInput() &&
                owner.qualified() &&
                owner.state.sourceBrowse.view == mountedView &&
                owner.state.sourceBrowse.query == mountedQuery &&
                (
                    if (mountedView == HullModSourceView.MOD) {
                        // Kotlin map equality compares contents, so the copied snapshot stays
                        // equal until the state's entries actually change.
                        owner.state.input.knownModSources == knownMods
                    } else {
                        owner.state.knownDesignGroups == knownDesigns &&
                            owner.state.knownDesignGroupNames == knownDesignNames
                    }
                    )
        }

        /**
         * Adds one row whose select and refresh wrappers are built from the same mount snapshot,
         * so every row of one body qualifies or fails together; expand is wrapped only when a
         * handler is given.
         */
        private fun SourceTreeControl.bodyContentRow(
            selectionGroup: SelectionVisualGroup<LunaTreeStyle.Highlight>,
            owner: ModSourceTree,
            token: Any,
            context: UiContentPreparation,
            mountedView: HullModSourceView,
            mountedQuery: String,
            knownMods: Map<String, String>,
            knownDesigns: Map<String, List<String>>,
            knownDesignNames: Map<String, String>,
            text: String,
            tooltip: String = text,
            highlight: () -> LunaTreeStyle.Highlight = { LunaTreeStyle.Highlight.NONE },
            prefix: String = "",
            expand: (() -> Unit)? = null,
            action: (() -> Unit)? = null,
            secondary: (() -> Unit)? = null
        ) {
            boundRow(
                text,
                tooltip,
                selectionGroup,
                highlight,
                submit = RowSubmit(
                    owner,
                    token,
                    context,
                    mountedView,
                    mountedQuery,
                    knownMods,
                    knownDesigns,
                    knownDesignNames
                ),
                prefix = prefix,
                expand = expand?.let { PresentationToggle(owner, it) },
                select = action,
                secondary = secondary,
                canInteract = QualifiedCheck(
                    context,
                    owner,
                    mountedView,
                    mountedQuery,
                    knownMods,
                    knownDesigns,
                    knownDesignNames
                )
            )
        }

        /**
         * Builds the parts outside the tree body: a summary row, one tab per browse view and the
         * search control. Captions are collected so refreshCaptions can re-evaluate their labels
         * later. It assigns owner.refreshCaptions and owner.sourceSearch as side effects;
         * sourceSearch is lateinit and must be set before prepareUpdate or usePanelReset touch it.
         */
        internal fun staticContentLease(
            layout: SourceBrowserLayout.Plan,
            owner: ModSourceTree,
            context: UiContentPreparation
        ): UiContentLease {
            val panel = context.surface
            val selection = panel.createUIElement(
                layout.selection.width,
                layout.selection.height,
                false
            )
            val captions = mutableListOf(
                SourceBrowserPresentation.summaryRow(
                    selection,
                    layout.selection.width,
                    owner.rowHeight,
                    StaticContentSummaryLabels(owner),
                    StaticContentSummaryTooltip(owner),
                    owner.selectionGroup,
                    StaticContentSummarySubmit(owner),
                    StaticContentSummaryClear(owner),
                    StaticContentSummaryCanInteract(owner)
                )
            )
            panel.addUIElement(selection).inTL(
                layout.selection.x,
                layout.selection.y
            )
            // With modOnly no tabs are built; otherwise layout.tabs is read by the same index as
            // browseViews, so the layout must hold at least one bound per view, which
            // measurePicker is asked for through includeBrowseTabs.
            val views = if (owner.modOnly) emptyList() else SourceChoices.browseViews
            for (index in views.indices) {
                val view = views[index]
                val bounds = layout.tabs[index]
                val tabLayer = panel.createUIElement(
                    bounds.width,
                    bounds.height,
                    false
                )
                // The label is a provider: it is invoked once for the first text and kept as
                // textProvider and in the caption, so the tab text can be refreshed without
                // rebuilding the row.
                val label = ViewTextLabel(view)
                val tab = SourceTreeRow.create(
                    tabLayer,
                    bounds.width,
                    owner.rowHeight,
                    label.invoke(),
                    currentTooltip = label
                )
                captions.add(
                    SourceBrowserPresentation.Caption(tab, bounds.width, label)
                )
                owner.bindVisual(tab, MountedHighlight(owner, view))
                // refresh is owner::qualified, so tabs stop reacting once the tree is cancelled or
                // canInteract returns false.
                SourceTreeRow.bindInput(
                    tab,
                    owner.rowHeight,
                    submit = SourceBrowseSubmit(owner, view),
                    select = ViewSwitch(owner, view),
                    canInteract = owner::qualified
                )
                panel.addUIElement(tabLayer).inTL(bounds.x, bounds.y)
            }
            // syncSelection and advance invoke this closure, and cancelInput drops it.
            owner.refreshCaptions = CaptionSync(captions)
            // initialQuery carries the current query into a rebuilt control, so remounting keeps
            // the typed text; modOnly only changes the placeholder key.
            owner.sourceSearch = SearchControl(
                parent = panel,
                width = owner.width,
                height = owner.rowHeight,
                data = owner.state.sourceBrowse.editor,
                changed = PanelRefresh(owner),
                popupHost = owner.panel,
                placeholderKey = if (owner.modOnly) {
                    "source.modSearchPlaceholder"
                } else {
                    "source.searchPlaceholder"
                },
                plainText = true,
                initialPlainSubmitted = owner.state.sourceBrowse.query,
                focusPeers = listOf(owner.state.input),
                metrics = owner.metrics,
                canInteract = InputQualified(owner, context),
                contentActive = ActiveCheck(owner, context),
                reset = ResetSearch(owner)
            )
            owner.sourceSearch.panel.position.inTL(
                layout.search.x,
                layout.search.y
            )
            return SearchLease(owner, context)
        }

        /**
         * Builds the tree body for the current view. The view, query and copies of the known mod
         * and design maps are captured once here and shared by every row, and a fresh identity
         * object is passed to each row's select wrapper and to the returned handle.
         */
        internal fun bodyContentLease(
            owner: ModSourceTree,
            context: UiContentPreparation,
            sources: List<ModSource>,
            visibleRows: Int,
            layout: SourceBrowserLayout.Plan
        ): UiContentLease {
            val token = Any()
            val mountedView = owner.state.sourceBrowse.view
            val mountedQuery = owner.state.sourceBrowse.query
            // toMap, toList and mapValues build new collections, so later changes to the state's
            // collections do not alter the snapshot that bodyContentQualified compares against.
            val knownMods = owner.state.input.knownModSources.toMap()
            val knownDesigns = owner.state.knownDesignGroups.mapValues {
                (_, names) -> names.toList()
            }
            val knownDesignNames = owner.state.knownDesignGroupNames.toMap()
            // This group is local to one body and is separate from the owner's selectionGroup,
            // which serves the captions and tabs.
            return SelectionVisualGroup<LunaTreeStyle.Highlight>().let { selectionGroup ->
                val noSelection = NoSelectionPredicate(owner)
                SourceTreeControl(
                    host = context.surface,
                    width = layout.tree.width,
                    height = layout.tree.height,
                    contentHeight = layout.contentHeight,
                    rowHeight = owner.rowHeight,
                    gap = owner.gap,
                    expectedRows = visibleRows
                ).also { tree ->
                    tree.bodyContentRow(
                        selectionGroup,
                        owner,
                        token,
                        context,
                        mountedView,
                        mountedQuery,
                        knownMods,
                        knownDesigns,
                        knownDesignNames,
                        I18n.text(
                            if (owner.orderSources && mountedView == HullModSourceView.MOD) {
                                "hullmods.allModSources"
                            } else {
                                "source.all"
                            }
                        ),
                        highlight = HighlightNoSelection(noSelection),
                        action = ClearSelection(owner)
                    )
                    // The current view equals mountedView here because both were read earlier in
                    // this same call.
                    if (owner.state.sourceBrowse.view == HullModSourceView.MOD) {
                        SourceChoices.visibleMods(owner.state, sources).forEach { source ->
                            tree.bodyContentRow(
                                selectionGroup,
                                owner,
                                token,
                                context,
                                mountedView,
                                mountedQuery,
                                knownMods,
                                knownDesigns,
                                knownDesignNames,
                                source.name,
                                tooltip = SourceCatalogs.modTooltip(source.id, source.name),
                                highlight = SourceHighlight(owner, source),
                                action = ChooseSourceSelect(owner, source),
                                secondary = ChooseSourceDeselect(owner, source)
                            )
                        }
                    } else {
                        SourceChoices.visibleDesignGroups(owner.state).forEach { group ->
                            val (groupId, groupName, designs) = group
                            // The collapse key is scoped by nodeId; for nodeId "filter-area" and
                            // group "core" it is "filter-area:design:core", so two trees in one
                            // picker keep separate collapse state.
                            val designNode = "${owner.nodeId}:design:$groupId"
                            // A non-blank query forces every group open; otherwise the group is
                            // open unless collapsed, called with true as its second argument,
                            // reports it collapsed.
                            val designExpanded = owner.state.sourceBrowse.query.isNotBlank() ||
                                !owner.collapsed(designNode, true)
                            val designPrefix = if (designExpanded) "[-] " else "[+] "
                            // The highlight is computed from the group's full known design list,
                            // not from the filtered designs shown beneath it.
                            val allDesigns = owner.state.knownDesignGroups[groupId].orEmpty()
                            // During a search the expand and toggle handlers are left null, so
                            // groups forced open by the query cannot be collapsed from their rows.
                            val searchPreserved = owner.state.sourceBrowse.query.isBlank()
                            tree.bodyContentRow(
                                selectionGroup,
                                owner,
                                token,
                                context,
                                mountedView,
                                mountedQuery,
                                knownMods,
                                knownDesigns,
                                knownDesignNames,
                                "$designPrefix$groupName" +
                                    if (owner.orderSources) " (${designs.size})" else "",
                                tooltip = groupName,
                                highlight = DesignHighlight(owner, allDesigns),
                                prefix = designPrefix,
                                expand = if (searchPreserved) {
                                    ExpandNode(owner, designNode)
                                } else {
                                    null
                                },
                                action = if (searchPreserved) {
                                    ToggleCollapsedOn(owner, designNode)
                                } else {
                                    null
                                }
                            )
                            if (designExpanded) designs.forEach { design ->
                                val displayDesign = design.ifEmpty { I18n.text("source.other") }
                                tree.bodyContentRow(
                                    selectionGroup,
                                    owner,
                                    token,
                                    context,
                                    mountedView,
                                    mountedQuery,
                                    knownMods,
                                    knownDesigns,
                                    knownDesignNames,
                                    "${" ".repeat(LayoutDefinitions.sourceTreeChildIndent)}$displayDesign",
                                    tooltip = displayDesign,
                                    highlight = DesignSelection(owner, design),
                                    action = ChooseDesignSelect(owner, design),
                                    secondary = ChooseDesignDeselect(owner, design)
                                )
                            }
                        }
                    }
                    // The no-matches row appears only when a query is active and the visible list
                    // is empty; it has no action, so it is display only.
                    if (owner.state.sourceBrowse.query.isNotBlank()) {
                        val empty = if (owner.state.sourceBrowse.view == HullModSourceView.MOD) {
                            SourceChoices.visibleMods(owner.state, sources).isEmpty()
                        } else {
                            SourceChoices.visibleDesignGroups(owner.state).isEmpty()
                        }
                        if (empty) {
                            tree.bodyContentRow(
                                selectionGroup,
                                owner,
                                token,
                                context,
                                mountedView,
                                mountedQuery,
                                knownMods,
                                knownDesigns,
                                knownDesignNames,
                                I18n.text("source.noMatches")
                            )
                        }
                    }
                    // Padding is added before mount so the tree's content extent includes it.
                    tree.addBottomPadding(LayoutDefinitions.sourceTreeBottomPadding)
                    tree.mount(0f, 0f)
                    // Scroll offsets are saved per view, so switching tabs restores each view's
                    // own position; the tree's maximumOffset is passed along with the view.
                    tree.restore(
                        owner.state.sourceBrowse.scroll.restore(
                            mountedView,
                            tree.maximumOffset
                        )
                    )
                    // scrollRequired allows half a unit of slack: content 300.4 in a 300 viewport
                    // reports false, while 300.6 reports true.
                    RFDebugLog.diagnostic(
                        "picker_source",
                        owner.diagnosticFeature,
                        RFDebugLog.lifecycle(owner.picker, owner.diagnosticFeature),
                        "source",
                        "viewport_layout",
                        "success",
                        fields = mapOf(
                            "view" to owner.state.sourceBrowse.view.name,
                            "visibleRows" to visibleRows,
                            "inputOwner" to "source-tree",
                            "qualified" to bodyContentQualified(
                                context,
                                owner,
                                mountedView,
                                mountedQuery,
                                knownMods,
                                knownDesigns,
                                knownDesignNames
                            ),
                            "sourcePolicy" to
                                if (owner.orderSources) "ORDER_SHIP" else "DEFAULT",
                            "sourceMode" to owner.state.sourceSelectionMode.name,
                            "designBranches" to owner.state.knownDesignGroups.size,
                            "searchTextInsetY" to owner.sourceSearch.verticalInset,
                            "viewportHeight" to layout.tree.height,
                            "contentHeight" to layout.contentHeight,
                            "budgetOverflowed" to layout.overflowed,
                            "scrollRequired" to
                                (layout.contentHeight > layout.tree.height + 0.5f),
                            "scrollOffset" to tree.offset()
                        )
                    )
                    // Synced only after every row is bound, so the first frame already shows the
                    // correct highlights.
                    selectionGroup.sync()
                }.let { tree -> BodyContentLease(context, owner, token, mountedView, tree, mountedQuery, selectionGroup) }
            }
        }
    }

    // Owns the prepared fragment; cancelInput closes it.
    private val resources = UiResourceScope()
    internal lateinit var fragment: UiPreparedTree
        private set
    // Compiles geometry and bindings for a source list, row count, revision and height; built once
    // in init from the first layout and reused by allowsUpdate and prepareUpdate.
    private lateinit var candidate: (List<ModSource>, Int, Long, Float) ->
        Pair<UiGeometryCompilation, UiTreeBindings>
    // Holds at most one queued action; submit ignores new requests until advance consumes or drops
    // this one.
    internal var pending: Pending? = null
    // Read by advance to choose refreshPresentation over refreshResults and the diagnostic step
    // name; it is reset after each run, on pause and on cancel.
    internal var presentationOnly = false
    // Set by cancelInput; once true, qualified, syncSelection and allowsUpdate all refuse work.
    internal var cancelled = false
    internal var refreshCaptions: (() -> Unit)? = null

    // Highlight group for the caption and tab rows; rows without a provider show NONE.
    private val selectionGroup = SelectionVisualGroup<LunaTreeStyle.Highlight> { listOf(LunaTreeStyle.Highlight.NONE) }

    // bindParentAdmission accepts only one observer and refuses after cancel; cancelInput clears
    // it.
    internal var parentAdmission: (() -> UiInputAdmission)? = null
    // Scroll is saved under this view, not under the live view, so an offset is stored against the
    // view that was actually shown.
    internal var mountedView = state.sourceBrowse.view
    internal var mountedQuery = state.sourceBrowse.query
    internal var bodyOwner: Any? = null
    internal var bodySelection: SelectionVisualGroup<LunaTreeStyle.Highlight>? = null

    // The "filter-area" node id takes precedence over the weapons flag when naming the diagnostic
    // feature.
    private val diagnosticFeature = if (nodeId == "filter-area") {
        "filter-area"
    } else if (state.weapons) {
        "weapon"
    } else {
        "wing"
    }

    // The panel is created with this object as its plugin, which is how advance receives frame
    // updates.
    val panel = Global.getSettings().createCustom(width, height, this)

    // When no scroller is set, saveMountedScroll passes a null offset for the mounted view.
    internal var sourceScroller: ScrollPanelAPI? = null
    internal lateinit var sourceSearch: SearchControl

    // Order matters: the surface is registered first, and if that registration already cancelled
    // the tree, construction aborts before any layout or native work.
    init {
        registerSurface(panel)
        if (cancelled) {
            throw IllegalStateException("source_retired_during_root_factory")
        }

        val layout = SourceBrowserLayout.measurePicker(
            width = width,
            height = height,
            rowHeight = rowHeight,
            gap = gap,
            visibleRows = visibleRows,
            bottomPadding = LayoutDefinitions.sourceTreeBottomPadding,
            tabs = !modOnly
        )
        candidate = MeasurePicker(this, layout)

        // The first compilation uses revision 0 and a copy of the source list.
        val (prepared, bindings) = candidate(sources.toList(), visibleRows, 0L, height)
        val tree = UiTreeNativeBackend(
            host = panel,
            budget = prepared.budget,
            bindings = bindings,
            mode = UiTreeDriveMode.NATIVE,
            nativeDriver = false,
            contentActive = IsActive(this),
            admission = Admission(this)
        )
        fragment = tree.prepare(prepared.description, prepared.plan, resources) { _, _ -> }
        // The fragment is owned by the resource scope before the panel is attached, so any later
        // cancel closes it.
        resources.own("fragment", fragment::deactivate) {}
        parent.addComponent(panel)
        // Activated only after the panel is added to the parent.
        fragment.activate()
    }

    // Clearing state and saving scroll happen only on the first call, but the resource scope is
    // closed on every call; scroll is saved before the scope closes.
    override fun cancelInput() {
        if (!cancelled) {
            cancelled = true
            pending = null
            presentationOnly = false
            refreshCaptions = null
            parentAdmission = null
            saveMountedScroll()
        }
        resources.close()
    }

    // Throws if the tree is cancelled or an observer is already bound, so at most one parent
    // admission exists per tree.
    internal fun bindParentAdmission(observe: () -> UiInputAdmission) {
        if (cancelled || parentAdmission != null) {
            throw IllegalStateException("source_parent_admission_unavailable")
        }
        parentAdmission = observe
    }

    // Requires staticContentLease to have set sourceSearch.
    internal fun usePanelReset(action: InputBinding<SearchKeyCommand>) {
        sourceSearch.usePanelReset(action)
    }

    internal fun saveMountedScroll() {
        state.sourceBrowse.scroll.save(
            mountedView,
            sourceScroller?.yOffset
        )
    }

    fun saveScroll() = saveMountedScroll()

    // Does nothing after cancel; captions are refreshed before both highlight groups resync.
    fun syncSelection() {
        if (cancelled) {
            return
        }

        refreshCaptions?.invoke()
        selectionGroup.sync()
        bodySelection?.sync()
    }

    // Drops any queued action and deactivates the fragment without marking the tree cancelled.
    internal fun pauseInput() {
        pending = null
        presentationOnly = false
        fragment.deactivate()
    }

    // Returns false after cancel or before the fragment exists; otherwise it compiles a fresh
    // candidate and lets the fragment judge it, treating every plan key as owned and none as
    // externally mutated.
    internal fun allowsUpdate(
        sources: List<ModSource>,
        visibleRows: Int,
        revision: Long,
        height: Float = this.height
    ): Boolean {
        if (cancelled || !::fragment.isInitialized) {
            return false
        }

        val (prepared, bindings) = candidate(sources, visibleRows, revision, height)
        return fragment.allowsUpdate(
            plan = prepared.plan,
            budget = prepared.budget,
            affected = prepared.plan.byKey.keys,
            replacements = emptySet(),
            bindings = bindings
        )
    }

    // Fails with "source_fragment_update_unavailable" unless allowsUpdate passes, which compiles
    // the candidate once for the check and again here. Scroll is saved first so the rebuilt body
    // can restore it.
    internal fun prepareUpdate(
        sources: List<ModSource>,
        visibleRows: Int,
        revision: Long,
        height: Float = this.height
    ): UiPreparedChange {
        check(allowsUpdate(sources, visibleRows, revision, height)) {
            "source_fragment_update_unavailable"
        }
        saveMountedScroll()
        val (prepared, bindings) = candidate(sources, visibleRows, revision, height)
        // The editor presentation is prepared before the fragment change, so a failed fragment
        // change must close it.
        val editor = sourceSearch.preparePresentation(width, rowHeight)
        // A null change becomes an IllegalStateException through checkNotNull and takes the same
        // cleanup path; a failure while closing the editor is attached as suppressed, and the
        // original failure is rethrown.
        val fragmentChange = try {
            checkNotNull(
                fragment.prepareUpdate(
                    plan = prepared.plan,
                    budget = prepared.budget,
                    affected = prepared.plan.byKey.keys,
                    replacements = emptySet(),
                    bindings = bindings
                )
            )
        } catch (failure: Throwable) {
            runCatching { editor.close() }.exceptionOrNull()?.let { cleanupFailure ->
                failure.addSuppressed(cleanupFailure)
            }
            throw failure
        }
        return PreparedUpdate(
            fragmentChange,
            this,
            bindings,
            prepared,
            editor,
            height
        )
    }

    private fun bindVisual(
        row: LunaElement,
        highlight: () -> LunaTreeStyle.Highlight
    ) {
        SourceBrowserPresentation.bind(row, selectionGroup, highlight)
    }

    // Qualified means not cancelled and canInteract currently true.
    internal fun qualified() = !cancelled && canInteract()

    internal fun submit(action: () -> Unit) = submit(this, action)

    // The first admitted submission wins, and later ones are ignored until advance clears pending;
    // the admission check is stored so it can be re-run when the action executes.
    internal fun submit(owner: Any, action: () -> Unit, admitted: () -> Boolean = { qualified() }) {
        if (admitted() && pending == null) {
            pending = Pending(owner, action, admitted)
        }
    }

    // When unqualified, the queued action is dropped only if the tree is cancelled or its content
    // is inactive, so a brief loss of canInteract while content stays active keeps it queued; with
    // the default contentActive, any unqualified frame drops it.
    override fun advance(amount: Float) {
        if (!qualified()) {
            if (cancelled || !contentActive()) {
                pending = null
            }
            return
        }
        pending?.let { request ->
            pending = null
            // Only run while still admitted and while this tree is still mounted in the picker.
            if (request.admitted() && NativePanelTree.isMountedUnder(picker, panel)) {
                // Scroll is saved before the action because the action may change the view or
                // trigger a rebuild.
                saveMountedScroll()
                request.action()
                // Captions and both highlight groups resync after the action so they reflect the
                // changed state before the refresh callback runs.
                refreshCaptions?.invoke()
                selectionGroup.sync()
                bodySelection?.sync()
                RFDebugLog.diagnostic(
                    "picker_source",
                    diagnosticFeature,
                    RFDebugLog.lifecycle(picker, diagnosticFeature),
                    "source",
                    if (presentationOnly) "view_or_expand" else "selection_request",
                    "success",
                    fields = mapOf(
                        "view" to state.sourceBrowse.view.name,
                        "mode" to state.sourceSelectionMode.name,
                        "modIds" to state.selectedSourceModIds.sorted(),
                        "designs" to state.selectedDesignTypes.sorted()
                    )
                )
                // Presentation-only changes skip recomputing results.
                if (presentationOnly) {
                    refreshPresentation()
                } else {
                    refreshResults()
                }
                presentationOnly = false
            }
        }
    }
}
