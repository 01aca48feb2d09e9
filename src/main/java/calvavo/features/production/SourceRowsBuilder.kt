/*
 * Builds the production-order source list as rows, measures them, and mounts them as a native UI
 * tree inside the scroll content. In mod view it emits an all-mods row and one row per visible
 * mod. Otherwise it emits one row per design group, then a header per tree group, followed by that
 * group's entries when the group is expanded. A no-matches row sits between the two parts when
 * needed. Every buildRow call shares insertedRows, rowBindings and selectionVisuals, so measuring
 * and mounting use whatever those calls left behind. The mounted handle is tied to a cleanup scope
 * before it is published, and only then stored in rowsTree.
 */
package calvavo.features.production

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.ui.CustomPanelAPI
import java.util.AbstractMap
import kotlin.jvm.internal.Ref
import calvavo.api.ui.UiExternalContent
import calvavo.api.ui.UiTreeBindings
import calvavo.api.ui.UiTreeDriveMode
import calvavo.api.ui.UiTreeHandle
import calvavo.api.ui.UiTreeMountException
import calvavo.api.ui.UiTreeOwner
import calvavo.features.production.ProductionOrderSourceTags.Group
import calvavo.features.production.ProductionOrderSourceTags.Role
import calvavo.features.production.ProductionOrderSourceTags.Snapshot
import calvavo.game.ui.NativeControls
import calvavo.localization.I18n
import calvavo.sources.SourceCatalogs
import calvavo.ui.controls.MountedUiTree
import calvavo.ui.controls.SelectionVisualGroup
import calvavo.ui.controls.UiResourceScope
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.SourceRowsLayout
import calvavo.ui.style.LunaTreeStyle

/**
 * Holds shared mutable references (the Ref wrappers and the bindings map), so the row count and
 * the mounted tree remain visible to the caller after invoke.
 */
internal class SourceRowsBuilder(

        private val modView: Boolean,

        private val commands: ProductionOrderSourceView.Commands,

        private val visibleMods: List<AbstractMap.SimpleImmutableEntry<String, String>>,

        private val designGroups: List<Group>,

        private val noMatches: Boolean,

        private val treeGroups: List<Group>,

        private val scroll: NativeControls.ScrollContent,

        private val insertedRows: Ref.IntRef,

        private val rowHeight: Float,

        private val layout: ProductionOrderLayoutPlan,

        private val selectedMods: Ref.ObjectRef<Set<String>>,

        private val modCandidates: ProductionOrderSearch.ModCandidates,

        private val visualSources: Ref.ObjectRef<Snapshot>,

        private val rowBindings: LinkedHashMap<String, UiExternalContent>,

        private val selectionVisuals: SelectionVisualGroup<LunaTreeStyle.Highlight>,

        private val treePanel: CustomPanelAPI,

        private val browse: ProductionOrderSourceView.BrowseState,

        private val modChoices: List<AbstractMap.SimpleImmutableEntry<String, String>>,

        private val hiddenGroups: LinkedHashSet<String>,

        private val originalGroups: Map<String, Group>,

        private val sources: Snapshot,

        private val designParents: Map<String, String>,

        private val rowsTree: Ref.ObjectRef<UiTreeHandle?>,

        private val panel: CustomPanelAPI,

        private val cleanup: UiResourceScope,

        private val retain: (UiResourceScope) -> Unit,

        private val canInteract: () -> Boolean

    ) : () -> Unit? {
    override fun invoke(): Unit? {
        // The all-mods row uses the same text for its label and its tooltip, and its command
        // action clears all sources.
        if (modView) {
                            ProductionOrderSourceView.buildRow(
        insertedRows,
        rowBindings,
        selectionVisuals,
        rowHeight,
        commands,
        treePanel,
                                I18n.text("hullmods.allModSources"),
                                I18n.text("hullmods.allModSources"),
        ProductionOrderSourceView.AllModsSelectAction(selectedMods, modCandidates, designGroups, visualSources),
        commandAction = commands.clearSources
    )
                            // Each visible mod entry's value is the shown label, and its key and
                            // value feed the tooltip. Selecting, toggling and clearing each get
                            // their own action bound to that entry.
                            visibleMods.forEach { entry ->
                                ProductionOrderSourceView.buildRow(insertedRows, rowBindings, selectionVisuals, rowHeight, commands, treePanel, entry.value, SourceCatalogs.modTooltip(entry.key, entry.value),
                                    ProductionOrderSourceView.ModEntrySelectAction(selectedMods, entry), commandAction = ProductionOrderSourceView.ModEntryToggleAction(entry, browse, commands, modChoices),
                                    clearAction = ProductionOrderSourceView.ModEntryClearAction(entry, commands, modChoices))
                            }
                        }
                        if (!modView) {
                            designGroups.forEach { group ->
                                val entry = group.entries.first()
                                ProductionOrderSourceView.buildRow(insertedRows, rowBindings, selectionVisuals, rowHeight, commands, treePanel, entry.label, entry.label,
                                    ProductionOrderSourceView.DesignGroupSelectAction(selectedMods, modCandidates, designGroups, visualSources),
                                    commandAction = commands.clearSources)
                            }
                        }
                        // This row comes after the mod or design rows and before any tree group,
                        // in either view.
                        if (noMatches) {
                            ProductionOrderSourceView.buildRow(insertedRows, rowBindings, selectionVisuals, rowHeight, commands, treePanel, I18n.text("source.noMatches"), I18n.text("source.noMatches"), ProductionOrderSourceView.NoMatchesAction)
                        }
                        if (!modView) {
                            treeGroups.forEach { group ->
                                val expanded = group.id !in hiddenGroups
                                // getValue throws if a tree group's id is missing from
                                // originalGroups. Selection is bound to that original group, not
                                // the displayed one.
                                val original = originalGroups.getValue(group.id)
                                val marker = if (expanded) "[-] " else "[+] "
                                // For an expanded group labelled "Core" with 3 entries, the row
                                // reads "[-] Core (3)", and a hidden one reads "[+] Core (3)". The
                                // second text stays "Core" in both cases.
                                ProductionOrderSourceView.buildRow(insertedRows, rowBindings, selectionVisuals, rowHeight, commands, treePanel, "$marker${group.label} (${group.entries.size})", group.label,
                                    ProductionOrderSourceView.TreeGroupSelectAction(original, visualSources),
                                    marker = marker,
                                    toggleAction = ProductionOrderSourceView.TreeGroupExpandAction(browse, expanded, group, commands),
                                    commandAction = ProductionOrderSourceView.TreeGroupCollapseAction(browse, expanded, group, commands))
                                // Children of a collapsed group are never built, so they add
                                // nothing to the row count that is measured below.
                                if (expanded) {
                                    group.entries.forEach { entry ->
                                        ProductionOrderSourceView.buildRow(insertedRows, rowBindings, selectionVisuals, rowHeight, commands, treePanel, " ".repeat(LayoutDefinitions.sourceTreeChildIndent) + entry.label, entry.label,
                                            ProductionOrderSourceView.TreeEntrySelectAction(visualSources, entry),
                                            commandAction = if (sources.nativeGroups && group.role == Role.DESIGN) ProductionOrderSourceView.TreeEntryNativeAction(commands, designParents, group, entry, browse) else null,
                                            clearAction = if (sources.nativeGroups && group.role == Role.DESIGN) ProductionOrderSourceView.TreeEntryNativeClearAction(commands, designParents, group, entry) else null)
                                    }
                                }
                            }
                        }
                        // Measuring must follow all the buildRow calls because it reads the final
                        // count from insertedRows. A null result returns null before any host
                        // panel is created or attached.
                        val geometry = SourceRowsLayout.measure("production.source", scroll.contentWidth, insertedRows.element, rowHeight, layout.metrics.buttonGap) ?: return null
                        // The host panel takes the measured budget's width and height.
                        val rowsHost = Global.getSettings().createCustom(geometry.budget.width, geometry.budget.height, null)!!
                        // The host is handed to buildOwn together with the cleanup scope and
                        // retain callback before it is added to the scroll content.
                        ProductionOrderSourceView.buildOwn(panel, cleanup, retain, "rows-host", rowsHost, scroll.element)
                        NativeControls.addMeasuredCustom(scroll.element, rowsHost)
        // The owner reports activity through canInteract and reads cleanup on every access rather
        // than capturing it once.
        val rowOwner: UiTreeOwner = object : UiTreeOwner {
            override val active: () -> Boolean = canInteract
            override val resources: UiResourceScope get() = cleanup
        }
                        // A scope closed while the rows were prepared gets a fresh one, which is handed off, closed and reported.
                        fun retainRows(handle: UiTreeHandle) {
                            // The scope is checked at call time, so a scope closed during
                            // prepareGeometry is caught here. error throws IllegalStateException
                            // only after the fresh scope has been handed off and closed.
                            val scope = if (cleanup.isClosed) UiResourceScope() else cleanup
                            scope.own("rows-tree") { handle.close() }
                            if (scope !== cleanup) {
                                retain(scope)
                                scope.close()
                                error("production_source_tree_returned_after_retirement")
                            }
                        }
                        // Preparation runs on the host with the measured budget, in native drive
                        // mode, and with the row bindings wrapped in UiTreeBindings.
                        val handle = try {
                            UiTreeHandle(
                                MountedUiTree.prepareGeometry(
                                    rowsHost,
                                    geometry.budget,
                                    geometry,
                                    rowOwner,
                                    UiTreeDriveMode.NATIVE,
                                    UiTreeBindings(rowBindings),
                                    null
                                )
                            )
                        } catch (failure: UiTreeMountException) {
                            // A failed mount still carries a handle, which is given to a scope
                            // before the exception is rethrown, so its close is still registered.
                            retainRows(failure.cleanup)
                            throw failure
                        }
                        // Ownership is settled before publishing, so a refused publish, which
                        // throws through check, still leaves the handle owned by a scope.
                        retainRows(handle)
                        check(handle.publishPrepared()) { "production_source_rows_publish_refused" }
                        // The handle is stored only after a successful publish, so this builder
                        // never leaves an unpublished handle in rowsTree.
                        rowsTree.element = handle
                        // Unit marks a completed mount, as distinct from the null returned when
                        // measuring fails.
                        return Unit
    }
}
