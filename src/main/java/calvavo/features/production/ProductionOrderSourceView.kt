/*
 * Builds the source-filter region of the production order screen. mountChrome assembles a fixed
 * shell on a root panel as a shared UI tree: a search box, two view buttons, a selection-summary
 * host and a tree host. build then fills those hosts with scrollable rows, either mod choices or
 * design/tag groups, plus a summary row. Clicks never act directly; they go through
 * Commands.submitCurrent, which drops them once the tree panel is no longer current. Every mounted
 * component and input binding is owned by a UiResourceScope handed to the caller's retain
 * callback, and both builders close that scope and rethrow on any failure. mount and replace
 * attach built Content to the hosts and restore the saved scroll offset for the view.
 */
package calvavo.features.production

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.TooltipMakerAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import lunalib.lunaUI.elements.LunaElement
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.api.ui.UiInputAdmission
import calvavo.api.ui.UiTreeBindings
import calvavo.api.ui.UiTreeDriveMode
import calvavo.api.ui.UiTreeHandle
import calvavo.api.ui.UiTreeMountException
import calvavo.api.ui.UiTreeOwner
import calvavo.api.ui.UiTreeAction
import calvavo.api.ui.UiUpdateStatus
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.diagnostics.ui.UiPerformance
import calvavo.game.ui.NativeControls
import calvavo.game.ui.NativePanelTree
import calvavo.search.SearchInputState
import calvavo.search.SourceBrowseState
import calvavo.sources.HullModSourceView
import calvavo.sources.ModSource
import calvavo.sources.SourceCatalogs
import calvavo.sources.SourceTreeBrowse
import calvavo.ui.controls.MountedUiTree
import calvavo.ui.controls.SearchControl
import calvavo.ui.controls.SearchKeyCommand
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.controls.SourceBrowserPresentation
import calvavo.ui.controls.SourceTreeControl
import calvavo.ui.controls.SourceTreeRow
import calvavo.ui.controls.UiPreparedChange
import calvavo.ui.controls.UiResourceScope
import calvavo.ui.input.InputBinding
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.SourceRowsLayout
import calvavo.ui.style.LunaTreeStyle
import java.util.AbstractMap

internal object ProductionOrderSourceView {
    /**
     * The view starts as DESIGN, the selection mode is read from settings once per instance, and
     * expanded keeps group ids in insertion order.
     */
    class BrowseState : SourceBrowseState(HullModSourceView.DESIGN) {
        val mode = RefitSettings.productionSourceSelectionMode
        /**
         * Toggled by a group header's expand action; SourceTreeBrowse.expanded reads it together
         * with the query to decide which groups are collapsed.
         */
        val expanded = linkedSetOf<String>()

        /**
         * Mounts built content into the chrome's hosts, restoring this view's scroll offset.
         */
        fun load(chrome: Chrome, content: Content) = mount(chrome.hosts, content, this)
    }

    /**
     * chooseMod receives the full ordered list of mod ids, the clicked id and a multi-select flag;
     * chooseDesign receives the entry id, the group id and the same flag.
     */
    class Commands(
        val submit: (() -> Unit) -> Unit,
        val isCurrent: (CustomPanelAPI) -> Boolean,
        val chooseMod: (List<String>, String, Boolean) -> Unit,
        val chooseDesign: (String, String, Boolean) -> Unit,
        val clearSources: () -> Unit,
        val browseChanged: () -> Unit
    ) {
        /**
         * The currency check runs inside the submitted lambda, so it is evaluated when submit
         * executes the action rather than when the click is queued; a click on a panel replaced in
         * between does nothing.
         */
        fun submitCurrent(tree: CustomPanelAPI, action: () -> Unit) = submit {
            if (isCurrent(tree)) action()
        }
    }

    /**
     * The two leaf surfaces published by the chrome tree, into which build places its tree panel
     * and its summary element.
     */
    data class ContentHosts(
        val tree: CustomPanelAPI,
        val summary: CustomPanelAPI
    )

    data class Chrome(
        val input: SearchControl,
        private val readHosts: () -> ContentHosts,
        val root: CustomPanelAPI,
        val tree: UiTreeHandle,
        private val bindings: UiTreeBindings
    ) {
        /**
         * Read through the callback on every access because the host leaves store their surfaces
         * only when their content leases are invoked; the callback's !! throws if either surface
         * has not been stored yet.
         */
        val hosts: ContentHosts get() = readHosts()
        /**
         * Applies the new source geometry to the mounted tree and resizes the root inside the same
         * update; throws IllegalStateException unless the tree reports APPLIED.
         */
        fun resize(layout: ProductionOrderLayoutPlan) {
            val geometry = checkNotNull(layout.source.geometry)
            val beforeWidth = root.position.width
            val beforeHeight = root.position.height
            // Set only by commit, so the close that follows a failed update restores the old size
            // only when the resize actually happened.
            var attempted = false
            // Resizes the root with the tree update and restores the previous size when the update is rolled back.
            val hostChange = object : UiPreparedChange {
                override fun commit() {
                    attempted = true
                    root.position.setSize(geometry.budget.width, geometry.budget.height)
                }

                override fun close() {
                    if (attempted) root.position.setSize(beforeWidth, beforeHeight)
                }
            }
            // Only the source.tree key is passed in the key set, together with the bindings
            // captured at mount time.
            val status = tree.updateGeometry(geometry, setOf("source.tree"), bindings, hostChange)
            check(status == UiUpdateStatus.APPLIED) {
                "production_source_geometry_update_refused:$status"
            }
        }
    }

    /**
     * Result of build; mount attaches tree and summary, view and maximumOffset drive scroll
     * restoration, and cleanup owns every component and binding created for it.
     */
    data class Content(
        val tree: CustomPanelAPI,
        val summary: TooltipMakerAPI,
        val scroll: NativeControls.ScrollContent,
        val view: HullModSourceView,
        val maximumOffset: Float,
        val rowCount: Int,
        val diagnostics: Map<String, Any?>,
        val syncSelection: (
            ProductionOrderSourceTags.Snapshot,
            Set<String>
        ) -> Map<String, Any?>,
        val cleanup: UiResourceScope,
        val rowsTree: UiTreeHandle?
    ) {
        // Row count attached to selection-sync timings (SelectionFieldsRowCount).
        fun selectionFields(): Map<String, Int> = SelectionFieldsRowCount(this)()
    }

    /**
     * contentActive defaults to canInteract, and commandAdmission by default maps canInteract to
     * ALLOWED or BLOCKED.
     */
    fun mountChrome(
        panel: CustomPanelAPI,
        layout: ProductionOrderLayoutPlan,
        browse: BrowseState,
        mainEditor: SearchInputState,
        resetAction: InputBinding<SearchKeyCommand>,
        canInteract: () -> Boolean,
        bindSelection: (LunaElement, () -> Boolean) -> AutoCloseable,
        submit: (() -> Unit) -> Unit,
        chooseView: (HullModSourceView) -> Unit,
        searchChanged: () -> Unit,
        popupHost: CustomPanelAPI,
        retain: (UiResourceScope) -> Unit,
        contentActive: () -> Boolean = canInteract,
        commandAdmission: () -> UiInputAdmission = {
            if (canInteract()) UiInputAdmission.ALLOWED else UiInputAdmission.BLOCKED
        }
    ): Chrome {
        // Checked before any scope exists, so a retired owner gets nothing retained.
        check(contentActive()) { "production_source_chrome_owner_retired" }
        val geometry = checkNotNull(layout.source.geometry) { "production_source_geometry_missing" }
        val cleanup = UiResourceScope()
        // The lambda registered under qualification clears available, so once cleanup has run that
        // entry, own and qualified treat the chrome as retired.
        var available = true
        cleanup.own("qualification", { available = false }) {}
        // Handed over immediately so the caller can close the scope if the owner retires while the
        // chrome is still being assembled.
        retain(cleanup)

        // True only while the scope has not retired and the owner is still active.
        fun qualified() = available && contentActive()

        // Resources handed back after retirement go to a separate scope that is closed right away.
        fun own(key: String, release: () -> Unit) {
            // After retirement, the release goes into a fresh scope that is retained and then
            // closed at once, so the resource is released right away before the exception is
            // thrown.
            val scope = if (available && !cleanup.isClosed) cleanup else UiResourceScope()
            scope.own(key) { release() }
            if (scope !== cleanup) retain(scope)
            // Also covers an owner that went inactive while the scope stayed open: the scope is
            // closed, and for cleanup that also clears available.
            if (!qualified()) {
                scope.close()
                throw IllegalStateException("production_source_chrome_returned_after_retirement")
            }
        }

        try {
            check(qualified()) {
                "production_source_chrome_preparation_retired"
            }
            val root =
                Global.getSettings().createCustom(geometry.budget.width, geometry.budget.height, null)
            // The unmount is registered before the root is added, so a retirement throw from own
            // leaves the root unattached.
            own("region-mount") { NativePanelTree.unmount(panel, root) }
            panel.addComponent(root).inTL(0f, 0f)
            var input: SearchControl? = null
            var treeHost: CustomPanelAPI? = null
            var summaryHost: CustomPanelAPI? = null
            // Insertion-ordered map from leaf key to content factory; the same map backs both the
            // mounted tree and the bindings kept for resize.
            val bindings = linkedMapOf<String, UiExternalContent>()

            // A leaf whose contents are built during prepare; cancelling input on its surface is
            // deferred to the leaf's cleanup, and its lease stays valid while the context is
            // current.
            fun content(key: String, create: (UiContentPreparation) -> Unit) {
                bindings[key] = object : UiExternalContent {
                    override fun prepare(context: UiContentPreparation): UiContentLease {
                        context.deferCleanup("input", AutoCloseable { NativePanelTree.cancelInputs(context.surface) })
                        create(context)
                        return UiContentLease.passive(context.budget.height)
                    }
                }
            }

            // A leaf that builds nothing itself and only stores its surface when the lease is
            // invoked, so build can mount content into it later.
            fun host(key: String, publish: (CustomPanelAPI) -> Unit) {
                bindings[key] = object : UiExternalContent {
                    override fun prepare(context: UiContentPreparation): UiContentLease {
                        context.deferCleanup("input", AutoCloseable { NativePanelTree.cancelInputs(context.surface) })
                        return object : UiContentLease {
                            override val contentHeight: Float = context.budget.height

                            override fun published() {
                                publish(context.surface)
                            }
                        }
                    }
                }
            }

            // The search control fills the search leaf; the captured input becomes Chrome.input.
            content("source.search") { context ->
                // The field edits browse.editor as plain text next to the main editor; a submitted
                // text reaches browse.query through searchChanged, and the panel reset is shared.
                input = SearchControl(
                    context.surface,
                    context.budget.width,
                    context.budget.height,
                    browse.editor,
                    {
                        browse.editor.currentSearch = ""
                        searchChanged()
                    },
                    popupHost = popupHost,
                    placeholderKey = "source.searchPlaceholder",
                    plainText = true,
                    initialPlainSubmitted = browse.query,
                    focusPeers = listOf(mainEditor),
                    metrics = layout.metrics,
                    canInteract = ::qualified,
                    changed = searchChanged,
                ).also { it.usePanelReset(resetAction) }
            }

            // Each pair yields a tab captioned for its view (HullModTabMount) that stays highlighted
            // while browse.view equals that view and queues chooseView through submit.
            listOf(
                "source.mod" to HullModSourceView.DESIGN,
                "source.design" to HullModSourceView.MOD
            ).forEach { (key, view) ->
                content(key, HullModTabMount(view, bindSelection, browse, submit, chooseView))
            }
            host("source.selection") { summaryHost = it }
            host("source.tree") { treeHost = it }
            // The tree treats itself as active only while qualified and asks commandAdmission
            // whether input is admitted.
            val owner = object : UiTreeOwner {
                override fun isContentActive(): Boolean = qualified()
                override fun inputAdmission(): UiInputAdmission = commandAdmission()
                override fun action(value: UiTreeAction) = error("production_source_chrome_has_no_tree_actions")
            }
            val tree =
                try {
                    MountedUiTree.prepareGeometry(
                        root,
                        geometry.budget,
                        geometry,
                        owner,
                        UiTreeDriveMode.NATIVE,
                        UiTreeBindings(bindings),
                        null
                    ).let(::UiTreeHandle)
                } catch (failure: UiTreeMountException) {
                    // The failed mount's own cleanup is placed in this chrome's scope and then
                    // closed with it by the outer catch; if the chrome has already retired, own
                    // closes it at once.
                    val failedCleanup = failure.cleanup
                    own("region-tree") { failedCleanup.close() }
                    throw failure
                }
            // Registered under the same key as the failure path; only one of the two registrations
            // runs.
            own("region-tree") { tree.close() }
            // A refused publish throws, and the outer catch then closes the scope, including the
            // tree just registered.
            check(tree.publishPrepared()) { "production_source_region_publish_refused" }
            RFDebugLog.diagnostic(
                "production_order_ui",
                "production",
                RFDebugLog.lifecycle(panel, "production-source"),
                "source_region",
                "mount",
                "success",
                fields = mapOf("assembly" to "shared-ui-tree", "rootIdentity" to tree.identity(), "leaves" to bindings.size)
            )
            // checkNotNull fails if the search leaf was never prepared; hosts stay unresolved
            // until Chrome.hosts is read.
            return Chrome(checkNotNull(input), { ContentHosts(treeHost!!, summaryHost!!) }, root, tree, UiTreeBindings(bindings))
        } catch (failure: Throwable) {
            // Cleanup errors are attached as suppressed so the original failure is what
            // propagates; the identity check avoids suppressing an exception into itself.
            try {
                cleanup.close()
            } catch (cleanupFailure: Throwable) {
                if (cleanupFailure !== failure) failure.addSuppressed(cleanupFailure)
            }
            throw failure
        }
    }

    /**
     * Builds the source content into the chrome's hosts with the browser's current mod picks; the
     * design groups come from the snapshot itself (visibleGroups are those of the first snapshot).
     * When a rebuild changes the number of rows, the tree no longer has the height it was laid
     * out with, and onHeightChange is told.
     */
    fun buildContent(
        browser: UIPanelAPI,
        chrome: Chrome,
        browse: BrowseState,
        snapshot: ProductionOrderSourceTags.Snapshot,
        visibleGroups: List<ProductionOrderSourceTags.Group>,
        layout: ProductionOrderLayoutPlan,
        modCandidates: ProductionOrderSearch.ModCandidates,
        commands: Commands,
        canInteract: () -> Boolean,
        retain: (UiResourceScope) -> Unit,
        onHeightChange: () -> Unit,
    ): Content {
        val previous = ProductionOrderUI.mounted(browser)?.sourceContent
        val content = build(
            browser,
            chrome.hosts,
            layout,
            snapshot,
            browse,
            modCandidates,
            ProductionOrderModFilter.get(browser),
            commands,
            canInteract,
            retain,
        )
        if (previous != null && previous.rowCount != content.rowCount) onHeightChange()
        return content
    }

    /**
     * Builds one rendering of the source list for the current view, query and selection; the
     * result is mounted later by mount or replace.
     */
    fun build(
        browser: UIPanelAPI,
        hosts: ContentHosts,
        layout: ProductionOrderLayoutPlan,
        sources: ProductionOrderSourceTags.Snapshot,
        browse: BrowseState,
        modCandidates: ProductionOrderSearch.ModCandidates,
        initialSelectedMods: Set<String>,
        commands: Commands,
        canInteract: () -> Boolean,
        retain: (UiResourceScope) -> Unit
    ): Content {
        // Checked before the scope is created and retained, so a retired owner gets nothing.
        check(canInteract()) { "production_source_owner_retired" }
        val panel = hosts.tree
        val cleanup = UiResourceScope()
        retain(cleanup)
        try {
            check(canInteract() && !cleanup.isClosed) { "production_source_preparation_retired" }
            val treePanel =
                Global.getSettings().createCustom(layout.source.tree.width, layout.source.tree.height, null)
            // Registers unmounting the node from its host and cancelling its input; if cleanup is
            // already closed, a throwaway scope is retained, closed at once and the build aborts.
            fun own(key: String, node: UIComponentAPI, host: UIPanelAPI = panel) {
                val scope = if (cleanup.isClosed) UiResourceScope() else cleanup
                scope.own("$key-mount") { NativePanelTree.unmount(host, node) }
                scope.own("$key-input") { NativePanelTree.cancelInputs(node) }
                if (scope !== cleanup) {
                    retain(scope)
                    scope.close()
                    error("production_source_factory_returned_after_retirement")
                }
            }
            // modView picks between the flat mod list and the grouped design/tag tree.
            own("tree", treePanel); val modView = browse.view == HullModSourceView.MOD
            val sourceQuery = SourceTreeBrowse.Query(browse.query)
            // Size and type groups are always candidates for the tree.
            val fixedGroups = sources.groups.filter {
                it.role == ProductionOrderSourceTags.Role.SIZE || it.role == ProductionOrderSourceTags.Role.TYPE
            }
            // Design groups appear only when the snapshot reports nativeGroups; otherwise the list
            // is empty and no design rows or design summary entries appear.
            val designGroups = sources.groups.filter { sources.nativeGroups && it.role == ProductionOrderSourceTags.Role.DESIGN }
            // Filled by treeGroups as an out-parameter: each branch's native group, which a design
            // entry row commits to and diagnostics report as nativeGroup.
            val designParents = mutableMapOf<String, String>()
            // Classification is skipped entirely in mod view and timed otherwise.
            val allTreeGroups = if (modView) emptyList() else UiPerformance.measure(
                browser,
                "production",
                UiPerformance.Operation.SOURCE_CLASSIFY
            ) {
                ProductionOrderSourceTags.treeGroups(sources, fixedGroups, designGroups, modCandidates, designParents)
            }
            // Keeps the unfiltered groups so a header can show the full entry count while the
            // query hides some entries.
            val ORIGINAL_GROUPS = allTreeGroups.associateBy(ProductionOrderSourceTags.Group::id)
            val ROW_HEIGHT = LayoutDefinitions.sourceTreeRowHeight
            // A group is searched by its label plus any text after ":mod:" in its id, and entries
            // by "label id". For id "x:mod:foo" with label "Foo", the text is "Foo foo". Groups
            // for which children returns null are dropped.
            val treeGroups = allTreeGroups.mapNotNull { group ->
                SourceTreeBrowse.children(
                    sourceQuery,
                    "${group.label} ${group.id.substringAfter(":mod:", "")}",
                    group.entries
                ) { "${it.label} ${it.id}" }?.let { group.copy(entries = it) }
            }
            // Ids of the filtered groups that are collapsed for this query and expansion set; such
            // groups render only their header row.
            val HIDDEN_GROUPS = treeGroups.filterNot { group ->
                SourceTreeBrowse.expanded(group.id, browse.query, browse.expanded)
            }.mapTo(linkedSetOf(), ProductionOrderSourceTags.Group::id)

            // In mod view the candidates are ordered by SourceCatalogs.orderMods and kept as
            // id-to-name pairs; in tree view the list is empty.
            val modChoices = if (!modView) emptyList() else SourceCatalogs.orderMods(
                modCandidates.sources.map { ModSource(it.key, it.value) }
            ).map { AbstractMap.SimpleImmutableEntry(it.id, it.name) }
            // Each mod is matched on "name id" with its id as the only child.
            val visibleMods = modChoices.filter {
                SourceTreeBrowse.children(sourceQuery, "${it.value} ${it.key}", listOf(it.key)) { value -> value } != null
            }
            // Mutable copies captured by the highlight and summary lambdas; syncSelection replaces
            // them without rebuilding any rows.
            var selectedMods = initialSelectedMods
            var visualSources = sources
            val selectionVisuals = SelectionVisualGroup<LunaTreeStyle.Highlight>()
            // True only for a nonblank query that leaves nothing visible; it adds one placeholder
            // row.
            val noMatches = browse.query.isNotBlank() && if (modView) visibleMods.isEmpty() else treeGroups.isEmpty()
            // Must equal the number of row() calls made below. In mod view it is the all-mods row
            // plus each visible mod: three matches give 4 rows, and no matches give 1 + 1 = 2. In
            // tree view it is the visible tree rows plus one row per design group.
            val visibleRows = (
                    if (modView) visibleMods.size + 1
                    else ProductionOrderSourceTags.visibleRows(
                        treeGroups,
                        HIDDEN_GROUPS
                    ) + designGroups.size
                    ) + if (noMatches) 1 else 0
            // Every row and summary action is routed through this wrapper, so it only runs while
            // treePanel is still current.
            fun makeSubmit(action: () -> Unit) = commands.submitCurrent(treePanel, action)

            // The full ordered choice list is passed, not just the rows visible under the query.
            fun selectMod(id: String, multi: Boolean) = commands.chooseMod.invoke(modChoices.map { it.key }, id, multi)
            // Content height is rows times row height plus gaps between rows; 4 rows of 20 with a
            // gap of 2 give 80 + 6 = 86, and coerceAtLeast keeps zero rows from adding a negative
            // gap.
            val tree = SourceTreeControl(
                treePanel,
                layout.source.tree.width,
                layout.source.tree.height,
                visibleRows * ROW_HEIGHT + (visibleRows - 1).coerceAtLeast(0) * layout.metrics.buttonGap,
                ROW_HEIGHT,
                layout.metrics.buttonGap,
                visibleRows
            )
            cleanup.own("rows-input") { NativePanelTree.cancelInputs(tree.scroll.element) }
            val SCROLL = tree.scroll
            // Boxed in an array so row() and the measurement and diagnostics lambdas share one
            // counter; it also yields sequential row keys.
            val rowCount = intArrayOf(0)
            var rows: UiTreeHandle? = null
            val rowBindings = linkedMapOf<String, UiExternalContent>()

            fun row(
                text: String,
                tooltip: String,
                highlight: () -> LunaTreeStyle.Highlight?,
                prefix: String = "",
                expand: (() -> Unit)? = null,
                select: (() -> Unit)? = null,
                secondary: (() -> Unit)? = null
            ) {
                // The key uses the count before the increment below, so keys run
                // production.source.row.0, .1 and so on, in call order.
                val key = "production.source.row.${rowCount[0]}"
                rowBindings[key] = object : UiExternalContent {
                    override fun prepare(context: UiContentPreparation): UiContentLease {
                        // Input is cancelled on both the leaf surface and the row holder when the
                        // leaf is cleaned up.
                        context.deferCleanup("row-input", AutoCloseable { NativePanelTree.cancelInputs(context.surface) })
                        val holder = context.surface.createUIElement(context.budget.width, context.budget.height, false)
                        context.deferCleanup("row-holder-input", AutoCloseable { NativePanelTree.cancelInputs(holder) })
                        val element = SourceTreeRow.create(holder, context.budget.width, context.budget.height, text, tooltip)
                        SourceBrowserPresentation.bind(element, selectionVisuals) { highlight() ?: LunaTreeStyle.Highlight.NONE }
                        // Clicks are submitted only while the leaf context is current, and the
                        // final predicate also gates input on treePanel still being current.
                        SourceTreeRow.bindInput(
                            element,
                            ROW_HEIGHT,
                            prefix,
                            { action -> if (context.isContentActive()) makeSubmit(action) },
                            select,
                            expand,
                            secondary
                        ) {
                            context.isContentActive() && commands.isCurrent(treePanel)
                        }
                        context.surface.addUIElement(holder).inTL(0f, 0f)
                        return UiContentLease.passive(context.budget.height)
                    }
                }
                rowCount[0]++
            }

            val summaryHolder = hosts.summary.createUIElement(
                layout.source.selection.width,
                layout.source.selection.height,
                false
            )
            // The summary element lives in the summary host, so its unmount is registered against
            // that host rather than the tree host.
            own("summary", summaryHolder, hosts.summary)
            // Text and tooltip are read through lambdas on each refresh, so values set by
            // syncSelection show up; the clear action is active only while the owner is live, the
            // scope is open and the panel is current.
            val summary = SourceBrowserPresentation.summaryRow(
                summaryHolder,
                layout.source.selection.width,
                layout.source.selection.height,
                { activeSelections(selectedMods, modCandidates, designGroups, visualSources) },
                { summaryTooltip(selectedMods, modCandidates, designGroups, visualSources) },
                selectionVisuals,
                { action -> makeSubmit(action) },
                commands.clearSources,
                { canInteract() && !cleanup.isClosed && commands.isCurrent(treePanel) }
            )

            // The first row stands for all mods: it is highlighted when no mod is selected, and
            // choosing it clears the sources. A primary click on a mod row selects only that mod,
            // and a secondary click passes the multi flag. When a mod's name equals its id, the
            // tooltip leaves out the name and ID lines.
            fun modRows() {
                row(
                    RFText.get("source_all_mods"),
                    RFText.get("tooltip_source_select"),
                    { if (selectedMods.isEmpty()) LunaTreeStyle.Highlight.SELECTED else null },
                    select = { makeSubmit(commands.clearSources) }
                )
                visibleMods.forEach { source ->
                    val id = source.key
                    val name = source.value
                    row(
                        name,
                        if (name == id) "${RFText.get("tooltip_source_select")}\n${RFText.get("tooltip_source_preview")}"
                        else "$name\nID: $id\n${RFText.get("tooltip_source_select")}\n${RFText.get("tooltip_source_preview")}",
                        { if (id in selectedMods) LunaTreeStyle.Highlight.SELECTED else null },
                        select = { makeSubmit { selectMod(id, false) } },
                        secondary = { makeSubmit { selectMod(id, true) } }
                    )
                }
            }

            // A header shows the unfiltered total and formats its tooltip with the filtered count:
            // 12 entries with 3 matching give "Label (12)" and a tooltip built from 3. It is
            // highlighted when every filtered entry is selected.
            fun treeRows() {
                treeGroups.forEach { group ->
                    val collapsed = group.id in HIDDEN_GROUPS
                    val total = ORIGINAL_GROUPS[group.id]?.entries?.size ?: group.entries.size
                    row(
                        text = "${group.label} ($total)",
                        tooltip = RFText.get(if (collapsed) "tooltip_source_expand" else "tooltip_source_collapse")
                            .format(group.entries.size),
                        highlight = {
                            if (group.entries.all { it.id in visualSources.selected }) LunaTreeStyle.Highlight.SELECTED
                            else null
                        },
                        prefix = if (collapsed) "+" else "-",
                        expand = {
                            makeSubmit {
                                // remove returns false when the id was absent, so this toggles
                                // membership; browseChanged then lets the caller rebuild with the
                                // new expansion.
                                if (!browse.expanded.remove(group.id)) browse.expanded.add(group.id)
                                commands.browseChanged()
                            }
                        }
                    )
                    // Entry rows are emitted only for expanded groups, matching the count used for
                    // visibleRows.
                    if (!collapsed) group.entries.forEach { entry ->
                        row(
                            entry.label,
                            "${entry.label}\nID: ${entry.id}\n${RFText.get("tooltip_source_select")}\n${RFText.get("tooltip_source_preview")}",
                            { if (entry.id in visualSources.selected) LunaTreeStyle.Highlight.SELECTED else null },
                            select = { makeSubmit { commands.chooseDesign(entry.id, designParents[group.id] ?: group.id, false) } },
                            secondary = { makeSubmit { commands.chooseDesign(entry.id, designParents[group.id] ?: group.id, true) } }
                        )
                    }
                }
            }

            UiPerformance.measure(browser, "production", UiPerformance.Operation.ORDER_SOURCE_ROWS, {
                mapOf("rows" to rowCount[0], "modView" to if (modView) 1 else 0)
            }) {
                if (modView) modRows() else {
                    treeRows()
                    // Design groups follow the tree as single rows; choosing one passes the
                    // group's first entry id together with the group id.
                    designGroups.forEach { group ->
                        row(
                            text = group.label,
                            tooltip = RFText.get("tooltip_source_select"),
                            highlight = {
                                if (group.entries.all { it.id in visualSources.selected }) LunaTreeStyle.Highlight.SELECTED
                                else null
                            },
                            select = {
                                makeSubmit {
                                    commands.chooseDesign(group.entries.firstOrNull()?.id.orEmpty(), group.id, false)
                                }
                            }
                        )
                    }
                }
                // The placeholder row comes last, has no actions and is never highlighted.
                if (noMatches) row(RFText.get("search_no_matches"), RFText.get("tooltip_source_search"), { null })
                // The rows are mounted into the scroll content from rowBindings, and the handle's
                // close is owned by cleanup.
                rows = UiTreeHandle(
                    prepareRows(SCROLL, ROW_HEIGHT, layout.metrics.buttonGap, UiTreeBindings(rowBindings), object : UiTreeOwner {
                        override fun isContentActive(): Boolean = canInteract() && !cleanup.isClosed
                        override fun action(value: UiTreeAction) = error("production_source_rows_have_no_tree_actions")
                    })
                ).also { handle ->
                    cleanup.own("rows-tree") { handle.close() }
                    check(handle.publishPrepared()) { "production_source_rows_publish_refused" }
                }
            }
            UiPerformance.measure(
                browser,
                "production",
                UiPerformance.Operation.ORDER_SOURCE_VIEWPORT,
                { mapOf("rows" to rowCount[0]) }
            ) {
                // Runs after the rows are prepared and before maximumOffset is read for Content.
                tree.mount()
            }
            // Applies the initial highlights once all rows are bound.
            selectionVisuals.sync()

            // Updates selection state in place: it swaps the captured snapshot and mods, refreshes
            // the summary and highlights, and returns the same selection fields that the
            // diagnostics report.
            fun syncSelection(
                newSources: ProductionOrderSourceTags.Snapshot,
                newMods: Set<String>
            ): Map<String, Any?> {
                visualSources = newSources
                selectedMods = newMods
                summary.sync()
                selectionVisuals.sync()
                return mapOf(
                    "currentSourceSelection" to selectedDesigns(designGroups, visualSources),
                    "selectedMods" to selectedMods
                )
            }
            // A retirement during building throws here, so the catch closes everything instead of
            // returning content that is already dead.
            check(canInteract() && !cleanup.isClosed) { "production_source_preparation_retired" }
            return Content(
                tree = treePanel,
                summary = summaryHolder,
                scroll = SCROLL,
                view = browse.view,
                maximumOffset = tree.maximumOffset,
                rowCount = rowCount[0],
                diagnostics = mapOf(
                    "designBranches" to treeGroups.map {
                        // nativeGroup comes from designParents and is null for groups that
                        // treeGroups did not record there.
                        mapOf(
                            "id" to it.id,
                            "label" to it.label,
                            "nativeGroup" to designParents[it.id],
                            "tags" to it.entries.map(SourceCatalogs.Entry::id)
                        )
                    },
                    "visibleSourceBranches" to treeGroups.size,
                    "totalSourceBranches" to allTreeGroups.size,
                    "currentSourceSelection" to selectedDesigns(designGroups, visualSources),
                    "selectedMods" to selectedMods,
                    "sourceView" to browse.view.name,
                    "sourceSearch" to browse.query,
                    "sourceScrollAvailable" to (SCROLL.scroller != null),
                    "groups" to sources.groups.map { group ->
                        mapOf(
                            "id" to group.id,
                            "label" to group.label,
                            "count" to group.entries.size,
                            "role" to group.role.name,
                            "expanded" to (group.id !in HIDDEN_GROUPS)
                        )
                    }
                ),
                syncSelection = ::syncSelection,
                cleanup = cleanup,
                rowsTree = rows
            )
        } catch (failure: Throwable) {
            try {
                cleanup.close()
            } catch (cleanupFailure: Throwable) {
                if (cleanupFailure !== failure) failure.addSuppressed(cleanupFailure)
            }
            throw failure
        }
    }

    /**
     * Mounts the row leaves as one column in the scroll content: the column is measured for the
     * bound rows, a host of that size is appended to the scroll element, and the tree is prepared
     * on it in native drive mode.
     */
    private fun prepareRows(
        scroll: NativeControls.ScrollContent,
        rowHeight: Float,
        gap: Float,
        bindings: UiTreeBindings,
        owner: UiTreeOwner,
    ): MountedUiTree {
        val geometry = checkNotNull(
            SourceRowsLayout.measure("production.source", scroll.contentWidth, bindings.external.size, rowHeight, gap)
        ) { "production_source_rows_unmeasured" }
        val host = Global.getSettings().createCustom(geometry.budget.width, geometry.budget.height, null)
        NativeControls.addMeasuredCustom(scroll.element, host)
        return MountedUiTree.prepareGeometry(host, geometry.budget, geometry, owner, UiTreeDriveMode.NATIVE, bindings, null)
    }

    /**
     * The new content is mounted before the old is detached, so the hosts are never left empty;
     * closing old.cleanup is left to its owner.
     */
    fun replace(hosts: ContentHosts, old: Content, next: Content, browse: BrowseState) {
        mount(hosts, next, browse)
        NativePanelTree.unmount(hosts.summary, old.summary)
        NativePanelTree.unmount(hosts.tree, old.tree)
    }

    /**
     * Refuses content whose scope is closed, and asks browse.scroll for the offset saved for this
     * view, given the new maximum offset.
     */
    fun mount(hosts: ContentHosts, content: Content, browse: BrowseState) {
        check(!content.cleanup.isClosed) { "production_source_content_closed" }
        hosts.tree.addComponent(content.tree).inTL(0f, 0f)
        hosts.summary.addUIElement(content.summary).inTL(0f, 0f)
        content.scroll.scroller?.yOffset = browse.scroll.restore(content.view, content.maximumOffset)
        content.rowsTree?.let { tree ->
            RFDebugLog.diagnostic(
                "production_order_ui",
                "production",
                RFDebugLog.lifecycle(hosts.tree, "production-source"),
                "source_rows",
                "mount",
                "success",
                fields = mapOf("assembly" to "shared-ui-tree", "rootIdentity" to tree.identity(), "leaves" to content.rowCount)
            )
        }
    }

    /**
     * Mod display names, falling back to the id when no name is known, followed by the partial
     * design picks.
     */
    internal fun activeSelections(
        selectedMods: Set<String>,
        modCandidates: ProductionOrderSearch.ModCandidates,
        designGroups: List<ProductionOrderSourceTags.Group>,
        visualSources: ProductionOrderSourceTags.Snapshot
    ) = selectedMods.map { modCandidates.sources[it] ?: it } + selectedDesigns(designGroups, visualSources)

    /**
     * A group with every entry selected contributes nothing; otherwise the labels of its selected
     * entries are listed, skipping the first entry. For entries A, B, C with {A, C} selected the
     * result is ["C"], and with all three selected it is empty. distinct removes labels repeated
     * across groups.
     */
    internal fun selectedDesigns(
        designGroups: List<ProductionOrderSourceTags.Group>,
        visualSources: ProductionOrderSourceTags.Snapshot
    ) = designGroups.flatMap { group ->
        val ids = group.entries.map(SourceCatalogs.Entry::id)
        if (ids.all(visualSources.selected::contains)) emptyList() else group.entries.drop(1)
            .filter { visualSources.selected.contains(it.id) }.map(SourceCatalogs.Entry::label)
    }.distinct()

    /**
     * Uses the same name fallback and design list as the summary text, so the tooltip and the row
     * stay consistent.
     */
    internal fun summaryTooltip(
        selectedMods: Set<String>,
        modCandidates: ProductionOrderSearch.ModCandidates,
        designGroups: List<ProductionOrderSourceTags.Group>,
        visualSources: ProductionOrderSourceTags.Snapshot
    ) = SourceBrowserPresentation.selectionTooltip(
        selectedMods.map { modCandidates.sources[it] ?: it },
        selectedDesigns(designGroups, visualSources)
    )
}
