/*
 * Adds an enhanced layout to the game's hull mod picker dialog. Each modify pass finds picker
 * dialogs among the refit panel's direct children, keeps them on top and inside the viewport, and,
 * the first time it sees a table header, moves the design tag filters into a sidebar and resizes
 * the table columns. After that one-time attachment, later passes only re-filter when the table's
 * row signature changes, and they maintain a group-install button below the native back button.
 * Filtering removes rejected rows and reorders the rest through native table calls, then shows a
 * message when nothing remains. All per-dialog state sits in weakly keyed maps, and an inactive or
 * vanilla pass tears down what belongs to its core UI.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.GameState
import com.fs.starfarer.api.Global
import com.fs.starfarer.api.combat.ShipAPI
import com.fs.starfarer.api.loading.HullModSpecAPI
import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import org.apache.log4j.Logger
import calvavo.configuration.PanelTakeoverMode
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.diagnostics.ui.HullModPriorityDiagnostics
import calvavo.diagnostics.ui.UiPerformance
import calvavo.features.filtering.EmptyResultDiagnosis
import calvavo.features.filtering.FeatureSelection
import calvavo.features.picker.NativeDialogLayers
import calvavo.game.ui.DialogHorizontalPlacement
import calvavo.game.ui.DialogViewportContext
import calvavo.game.ui.GameAccess
import calvavo.game.ui.NativeControls
import calvavo.game.ui.NativeHullModAttachment
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.NativeTableAdapter
import calvavo.game.ui.NativeTakeoverGate
import calvavo.game.ui.TakeoverRetryBoundary
import calvavo.game.ui.bottom
import calvavo.game.ui.childrenCopy
import calvavo.game.ui.height
import calvavo.game.ui.left
import calvavo.game.ui.parent
import calvavo.game.ui.right
import calvavo.game.ui.top
import calvavo.game.ui.width
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.persistence.ItemGroupKind
import calvavo.persistence.ItemGroups
import calvavo.search.SelectionEngine
import calvavo.ui.controls.FilterRow
import calvavo.ui.controls.LunaTitleButtonGuard
import calvavo.ui.controls.UiResourceScope
import calvavo.ui.layout.GameWindowLayout
import calvavo.ui.layout.LayoutDefinitions
import calvavo.ui.layout.LayoutSchemaRegistry
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.layout.SidebarLayout
import calvavo.ui.style.Typography
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap

/**
 * Process-wide singleton driven by repeated modify calls. Most maps are WeakHashMaps keyed by UI
 * objects, so entries for closed dialogs, tables and headers can be collected without explicit
 * removal. Those keys are still compared with equals rather than identity.
 */
object HullModUI {
    private val log: Logger = Global.getLogger(HullModUI::class.java)
    /**
     * Stage keys already logged by reportOnce. This set is held strongly, so each key is logged at
     * most once while the object lives.
     */
    private val reportedStages = mutableSetOf<String>()
    /**
     * Headers whose one-time attachment succeeded. Membership switches resizeColumns from the
     * attachment path to the cheap maintenance path.
     */
    private val modifiedHeaders: MutableSet<Any> = Collections.newSetFromMap(WeakHashMap())
    /**
     * resizeColumns rejects each header in this gate before attempting attachment, so a header
     * whose attempt failed is not attempted again within the CLOSE retry boundary.
     */
    private val attemptedHeaders = NativeTakeoverGate<Any>(TakeoverRetryBoundary.CLOSE)
    private val dumpedHeaders: MutableSet<Any> = Collections.newSetFromMap(WeakHashMap())
    /**
     * Header to rowSignature of the table as last filtered. A different signature later means the
     * native table repopulated its rows.
     */
    internal val appliedRows = WeakHashMap<Any, Int>()
    /**
     * Per-header System.nanoTime deadlines that limit row-signature checks to one every 100 ms.
     */
    private val rowCheckDeadlines = WeakHashMap<Any, Long>()
    /**
     * Last groupFirst value written to the priority diagnostic for each dialog. When groupFirst is
     * switched off, this still lets one more dump record the change.
     */
    private val dumpedGroupPriority = WeakHashMap<UIPanelAPI, Boolean>()
    private val emptyMessages = WeakHashMap<UIPanelAPI, EmptyMessageOwner>()
    /**
     * Dialog to its core UI, held weakly at both ends. New empty-message owners are tagged with it
     * so closeEmptyMessages(workspace = coreUI) can find them.
     */
    internal val dialogWorkspaces = WeakHashMap<UIPanelAPI, WeakReference<UIPanelAPI>>()
    private val groupInstallControls = WeakHashMap<UIPanelAPI, GroupInstallControl>()
    /**
     * Last attach status reported per dialog. It suppresses repeated diagnostics for an unchanged
     * status.
     */
    private val groupInstallAttachStatus = WeakHashMap<UIPanelAPI, String>()
    val searchState = HullModState()
    /**
     * Discovery cache: the root last scanned, the dialogs found under it, a hash of the root's
     * child identities, and the nanoTime after which a full rescan is forced.
     */
    private var discoveryRoot = WeakReference<UIPanelAPI>(null)
    private var discoveredDialogs: List<WeakReference<UIPanelAPI>> = emptyList()
    private var discoveryRootRevision: Int? = null
    private var nextDiscoveryNanos = 0L
    /**
     * Whether each core UI had dialogs on its previous pass. The performance data is flushed once,
     * on the pass where dialogs disappear.
     */
    private val performanceRoots = WeakHashMap<UIPanelAPI, Boolean>()
    private val positionMaintenance = WeakHashMap<UIPanelAPI, PositionMaintenance>()
    /**
     * Dialogs whose layer reordering threw. No further reordering is tried for them until the
     * dialog is dropped or the integration is torn down.
     */
    private val failedLayerWrites = WeakHashMap<UIPanelAPI, Boolean>()

    /**
     * Throttles dialog re-placement. A dialog is placed again only when its host identity changes,
     * its geometry signature differs, or 100 ms have passed since the last placement.
     */
    class PositionMaintenance {
        private var host = WeakReference<Any>(null)
        private var geometry: List<Float>? = null
        private var deadline = 0L

        // A fresh instance has a null host and a null geometry, so its first call is always due.
        // With the same host and an equal signature at now = deadline - 1 it is not due, and at
        // now = deadline it is.
        fun due(host: Any, geometry: List<Float>, now: Long): Boolean =
            this.host.get() !== host || this.geometry != geometry || now >= deadline

        fun remember(host: Any, geometry: List<Float>, now: Long) {
            this.host = WeakReference(host)
            this.geometry = geometry
            // 100_000_000 ns is 100 ms.
            deadline = now + 100_000_000L
        }
    }

    /**
     * A rescan is due when any check fails. For example, with the same root, all cached dialogs
     * intact, no structural change and now < deadline, the cached list is reused.
     */
    internal fun discoveryDue(
        sameRoot: Boolean,
        cachedDialogsIntact: Boolean,
        structureChanged: Boolean,
        now: Long,
        deadline: Long,
    ): Boolean = !sameRoot || !cachedDialogsIntact || structureChanged || now >= deadline

    /**
     * Returns the picker dialogs that are direct children of root. It reuses the cached list
     * unless discoveryDue asks for a rescan, and it tears down per-dialog state for dialogs that
     * vanished between scans.
     */
    internal fun dialogsFor(root: UIPanelAPI): List<UIPanelAPI> {
        val now = System.nanoTime()
        // Taken before any check. It serves both to find dialogs that became obsolete and to label
        // newly discovered ones in diagnostics.
        val cachedBeforeCheck = discoveredDialogs.mapNotNull(WeakReference<UIPanelAPI>::get)
        var childSetChanged = false
        val cached = UiPerformance.measure(root, "hullmod", UiPerformance.Operation.DISCOVERY_CHECK) {
            // The identities of the root's direct children act as a cheap structural revision.
            val revision = root.childrenCopy.fold(1) { hash, child -> 31 * hash + System.identityHashCode(child) }
            // The new revision is stored as soon as it is seen, so a structural change reports
            // childSetChanged on exactly one pass. That pass then performs the rescan.
            if (revision != discoveryRootRevision) {
                discoveryRootRevision = revision
                childSetChanged = true
            }
            // A cached dialog that was collected or re-parented drops out here. For example, two
            // cached dialogs with one detached give cached.size 1 against discoveredDialogs.size
            // 2, which forces a rescan.
            cachedBeforeCheck.filter { it.parent === root }
        }
        if (!discoveryDue(
                sameRoot = discoveryRoot.get() === root,
                cachedDialogsIntact = cached.size == discoveredDialogs.size,
                structureChanged = childSetChanged,
                now = now,
                deadline = nextDiscoveryNanos,
            )
        ) return cached

        // Only direct children are scanned, never deeper descendants.
        val dialogs = UiPerformance.measure(root, "hullmod", UiPerformance.Operation.DISCOVERY_SCAN) {
            root.childrenCopy.filterIsInstance<UIPanelAPI>().filter(::isHullModPicker)
        }
        if (RefitSettings.dumpUiDiagnostics) {
            // Only dialogs absent from the previous cache are logged, so a steady dialog is not
            // logged again on each rescan.
            dialogs.filter { dialog -> cachedBeforeCheck.none { it === dialog } }.forEach { dialog ->
                RFDebugLog.diagnostic(
                    feature = "hullmod",
                    panel = "hullmod",
                    lifecycle = RFDebugLog.lifecycle(dialog, "hullmod"),
                    target = "dialog",
                    phase = "discover",
                    status = "success",
                    fields = mapOf(
                        "trigger" to when {
                            // The when branches are checked in order: root change first, then a
                            // child-set change, then equal sizes, which means the rescan came only
                            // from the 100 ms deadline, and otherwise a cached dialog was
                            // detached.
                            discoveryRoot.get() !== root -> "root_changed"
                            childSetChanged -> "direct_children_changed"
                            cached.size == cachedBeforeCheck.size -> "steady_poll"
                            else -> "cached_dialog_detached"
                        },
                    ),
                )
            }
        }
        // Dialogs cached before this scan but not found now are torn down. This includes their
        // published sidebar, mark overlay, empty messages, group-install control, performance data
        // and position and layer state.
        val obsolete = cachedBeforeCheck.filter { it !in dialogs }
        obsolete.forEach { dialog ->
            HullModSidebarBuilder.closePublishedDialog(dialog)
            HullModMarkOverlay.close(dialog)
            closeEmptyMessages(dialog)
            detachGroupInstallControl(dialog)
            UiPerformance.flush(dialog, "hullmod")
            positionMaintenance.remove(dialog)
            failedLayerWrites.remove(dialog)
        }
        // The cache is refreshed only after a full scan, and the next forced rescan is scheduled
        // 100 ms later.
        discoveryRoot = WeakReference(root)
        discoveredDialogs = dialogs.map { WeakReference(it) }
        nextDiscoveryNanos = now + 100_000_000L
        return dialogs
    }

    /**
     * Entry point, called for each pass over a core UI. Only an active pass in a non-vanilla mode
     * is wrapped in the INTEGRATION measurement; teardown passes run unmeasured.
     */
    fun modify(coreUI: UIPanelAPI, active: Boolean = true) {
        if (!active || RefitSettings.effectiveHullModPanelMode == PanelTakeoverMode.VANILLA) {
            modifyImpl(coreUI, active)
            return
        }
        UiPerformance.measure(coreUI, "hullmod", UiPerformance.Operation.INTEGRATION) {
            modifyImpl(coreUI, active)
        }
    }

    internal fun modifyImpl(coreUI: UIPanelAPI, active: Boolean) {
        // Cleanups that failed earlier are retried on every pass, whatever the mode or active
        // flag.
        HullModSidebarBuilder.retryPublishedCleanup()
        HullModSidebarBuilder.retryPendingCleanup()
        if (active) {
            // Published sidebar state is synced only on active passes. The flag tells the builder
            // whether the panel mode is ENHANCED.
            HullModSidebarBuilder.syncPublishedState(
                coreUI,
                RefitSettings.effectiveHullModPanelMode == PanelTakeoverMode.ENHANCED,
            )
        }
        // Teardown branch, taken when inactive or in vanilla mode. It closes everything tied to
        // this core UI and resets the discovery cache so the next active pass rescans from
        // scratch. The published sidebar is closed only when the pass is inactive.
        if (!active || RefitSettings.effectiveHullModPanelMode == PanelTakeoverMode.VANILLA) {
            HullModSidebarBuilder.closePreparingFor(coreUI)
            if (!active) HullModSidebarBuilder.closePublishedFor(coreUI)
            HullModMarkOverlay.closeFor(coreUI)
            closeEmptyMessages(workspace = coreUI)
            // A detach can fail, for example when the game state differs from the control's
            // creation scene. In that case the control stays registered and is retried later.
            groupInstallControls
                .filterValues { it.workspace.get() === coreUI }
                .keys
                .forEach(::detachGroupInstallControl)
            discoveredDialogs.mapNotNull(WeakReference<UIPanelAPI>::get).forEach { dialog ->
                UiPerformance.flush(dialog, "hullmod")
            }
            UiPerformance.flush(coreUI, "hullmod")
            performanceRoots.remove(coreUI)
            discoveryRoot.clear()
            discoveredDialogs = emptyList()
            discoveryRootRevision = null
            nextDiscoveryNanos = 0L
            // Position and layer state is cleared for all dialogs, not only those under this core
            // UI.
            positionMaintenance.clear()
            failedLayerWrites.clear()
            LunaTitleButtonGuard.update(false)
            return
        }
        // Blacklist and favorite ids are copied from preferences on every active pass, so later
        // filtering sees current preferences.
        searchState.blacklistedIds = HullModPreferences.blacklistIds
        searchState.favoriteIds = HullModPreferences.favoriteIds
        val dialogs = UiPerformance.measure(coreUI, "hullmod", UiPerformance.Operation.DISCOVERY) {
            dialogsFor(coreUI)
        }
        val hasDialogs = dialogs.isNotEmpty()
        // put returns the previous flag for this root. When the previous pass had dialogs and this
        // one has none, the data is flushed once; false followed by false flushes nothing.
        val rootActive = performanceRoots.put(coreUI, hasDialogs) == true
        if (rootActive && !hasDialogs) UiPerformance.flush(coreUI, "hullmod")
        // The title button guard is enabled only while a picker dialog is present on the title
        // screen.
        LunaTitleButtonGuard.update(
            hasDialogs && Global.getCurrentState() == GameState.TITLE
        )
        if (dialogs.isEmpty()) {
            // The key includes the root's class name, so each distinct root class is reported
            // once.
            reportOnce(
                "no-dialog:${coreUI.javaClass.name}",
                "HullModUI: ModPickerDialogV3 not found in ${coreUI.javaClass.name}",
            )
        } else {
            // For each dialog: record mod sources, raise its layer, constrain its position, then
            // run attachment or maintenance through resizeColumns.
            dialogs.forEach { dialog ->
                UiPerformance.measure(dialog, "hullmod", UiPerformance.Operation.HULLMOD_DIALOG_UPDATE) {
                    rememberHullmodSources()
                    keepDialogOnTop(dialog)
                    constrainDialogPosition(dialog)
                    resizeColumns(coreUI, dialog)
                }
            }
        }
    }

    /**
     * Fills the known mod source map once from every hull mod spec. Later calls only refresh the
     * vanilla entry's localized label, so a language change reaches it.
     */
    internal fun rememberHullmodSources() {
        val knownModSources = searchState.input.knownModSources
        if (knownModSources.isNotEmpty()) {
            knownModSources["__calvavo_vanilla__"] = I18n.text("source.vanilla")
        }
        // A non-empty map counts as already populated, so the spec scan runs only while the map is
        // empty.
        if (knownModSources.isNotEmpty()) return
        for (spec in Global.getSettings().allHullModSpecs) {
            // Specs without a source mod, or with a blank id, are skipped. For a repeated id,
            // putIfAbsent keeps the first name seen.
            val id = spec.sourceMod?.id ?: continue
            if (id.isBlank()) continue
            knownModSources.putIfAbsent(id, spec.sourceMod?.name ?: id)
        }
        // The vanilla sentinel is added last, which leaves the map non-empty even when no spec has
        // a source mod, so the scan is not repeated.
        knownModSources.putIfAbsent("__calvavo_vanilla__", I18n.text("source.vanilla"))
    }

    /**
     * Any failure or non-spec payload yields null. filterHullmodsImpl rejects rows without a spec.
     */
    private fun rowSpec(row: Any): HullModSpecAPI? = runCatching {
        NativeTableAdapter.data(row) as? HullModSpecAPI
    }.getOrNull()

    /**
     * Order-sensitive hash of the table's rows. Rows with a spec contribute the hash of its id;
     * other rows contribute their identity hash. For rows [a, b] the result is 31 * (31 + h(a)) +
     * h(b), so a native rebuild that restores removed rows or resets their order changes it.
     */
    internal fun rowSignature(table: UIPanelAPI): Int {
        var result = 1
        NativeTableAdapter.rows(table).forEach { row ->
            result = 31 * result + (rowSpec(row)?.id?.hashCode() ?: System.identityHashCode(row))
        }
        return result
    }

    /**
     * The tag panel is taken to be the first descendant within six levels that exposes beginGroup,
     * addTag and getSelected.
     */
    private fun findTags(dialog: UIPanelAPI): UIPanelAPI? =
        NativePanelTree.descendants(dialog, 6).firstOrNull { panel ->
            GameAccess.getMethodsMatching(panel, "beginGroup").isNotEmpty() &&
                GameAccess.getMethodsMatching(panel, "addTag").isNotEmpty() &&
                GameAccess.getMethodsMatching(panel, "getSelected").isNotEmpty()
        }

    /**
     * Follows dialog, then getRefitPanel, getCoreUI, getPlugin and getAvailableHullMods. A missing
     * link or any failure yields an empty list, and elements that are not specs are dropped.
     */
    internal fun availableHullMods(dialog: UIPanelAPI): List<HullModSpecAPI> = runCatching {
        GameAccess.invoke(dialog, "getRefitPanel")
            ?.let { GameAccess.invoke(it, "getCoreUI") }
            ?.let { GameAccess.invoke(it, "getPlugin") }
            ?.let { GameAccess.invoke(it, "getAvailableHullMods") }
            ?.let { it as? List<*> }
            ?.filterIsInstance<HullModSpecAPI>()
    }.getOrNull() ?: emptyList()

    /**
     * Walks the same chain as availableHullMods but yields null at any missing link, and also when
     * any element is not a spec. A partly classified list therefore aborts the group install
     * rather than installing a subset.
     */
    private fun installCandidates(dialog: UIPanelAPI, ship: ShipAPI): Map<String, HullModSpecAPI>? =
        runCatching {
            val coreUI = GameAccess.invoke(dialog, "getRefitPanel") ?: return null
            val menu = GameAccess.invoke(coreUI, "getCoreUI") ?: return null
            val plugin = GameAccess.invoke(menu, "getPlugin") ?: return null
            val source = GameAccess.invoke(plugin, "getAvailableHullMods") as? List<*> ?: return null
            if (source.any { it !is HullModSpecAPI }) return null
            // Keeps specs that are not hidden and whose effect shows them in the refit mod picker
            // for this ship, keyed by id. With duplicate ids, associateBy keeps the last one.
            source.filterIsInstance<HullModSpecAPI>()
                .filter { !it.isHidden && !it.isHiddenEverywhere
                    && it.effect?.showInRefitScreenModPickerFor(ship) == true }
                .associateBy(HullModSpecAPI::getId)
        }.getOrNull()

    /**
     * The install button is enabled only in ENHANCED mode, in the campaign or on the title screen,
     * with a selected group that has at least one hull mod id and a resolvable install context and
     * candidates. HullModGroupInstaller then decides whether any member can still be installed.
     */
    private fun canInstallGroup(
        coreUI: UIPanelAPI,
        dialog: UIPanelAPI,
        table: UIPanelAPI,
    ): Boolean {
        if (RefitSettings.effectiveHullModPanelMode != PanelTakeoverMode.ENHANCED ||
            Global.getCurrentState() !in setOf(GameState.CAMPAIGN, GameState.TITLE)
        ) return false
        val group = searchState.selectedItemGroup ?: return false
        val ids = ItemGroups.ids(ItemGroupKind.HULLMOD, group)
        if (ids.isEmpty()) return false
        val context = NativeTableAdapter.NormalInstallContext.resolve(coreUI, dialog, table)
            ?: return false
        val candidates = installCandidates(dialog, context.ship) ?: return false
        return HullModGroupInstaller.hasInstallable(
            ids,
            candidates,
            { context.stillCurrent() },
            { context.isInstalled(it) },
            { context.canInstall(it) },
        )
    }

    /**
     * State of one group-install button. It keeps weak references to the mods widget hosting the
     * row, the row panel, the native back button it is anchored to, and the install button. The
     * locale and game state are captured at creation, so a locale change forces a rebuild and
     * cleanup is refused in a different state. While preparing is true, both owned cleanups throw,
     * so a close during construction leaves them pending instead of tearing down a half-built row.
     */
    internal class GroupInstallControl(
        val host: WeakReference<UIPanelAPI>,
        var panel: WeakReference<CustomPanelAPI>,
        val anchor: WeakReference<ButtonAPI>,
        var button: WeakReference<ButtonAPI>,
        var geometry: HullModGroupInstaller.AnchorGeometry,
    ) {
        val contentLocale = I18n.locale
        var workspace = WeakReference<UIPanelAPI>(null)
        val scene: GameState = Global.getCurrentState()
        var preparing = false
        var retired = false
        var cleanupSignature: String? = null
        var pendingInput: FilterRow? = null
        val resources = UiResourceScope().also { scope ->
            scope.own("native-group-row") {
                if (preparing) error("group_row_preparation_pending")
                panel.get()?.let { component ->
                    val original = host.get()
                    val current = component.parent
                    if (original != null) NativePanelTree.unmount(original, component)
                    if (current != null && current !== original) NativePanelTree.unmount(current, component)
                }
            }
            // Cancels any text input on the row. If that throws, the row is kept in pendingInput,
            // so the next close retries it even after the panel reference is gone. In either case
            // the button is disabled, so a partly cleaned control cannot start an install.
            scope.own("group-row-input") {
                if (preparing) error("group_row_preparation_pending")
                val row = pendingInput ?: panel.get()?.plugin as? FilterRow
                try {
                    row?.cancelInput()
                    pendingInput = null
                } catch (error: Throwable) {
                    pendingInput = row
                    throw error
                } finally {
                    button.get()?.takeIf(ButtonAPI::isEnabled)?.isEnabled = false
                }
            }
        }
    }

    /**
     * Returns true when no control is registered or its cleanup succeeded. retired is set first so
     * an in-progress build aborts at its next check. The call returns false when the game state
     * differs from the control's creation state, and the map entry stays until cleanup succeeds so
     * later passes retry it.
     */
    private fun detachGroupInstallControl(dialog: UIPanelAPI): Boolean {
        val control = groupInstallControls[dialog] ?: return true
        control.retired = true
        if (control.scene !== Global.getCurrentState()) return false
        val result = runCatching { control.resources.close() }
        // Success flag plus the keys still pending, for example false with one pending input key.
        // It is logged only when it differs from the last logged signature.
        val signature = "${result.isSuccess}:${control.resources.pendingKeys}"
        if (RefitSettings.dumpUiDiagnostics && control.cleanupSignature != signature) {
            control.cleanupSignature = signature
            RFDebugLog.diagnostic(
                feature = "hullmod_group_install",
                panel = "hullmod",
                lifecycle = RFDebugLog.lifecycle(dialog, "hullmod"),
                target = "button",
                phase = "cleanup",
                status = if (result.isSuccess) "success" else "failure",
                reason = if (result.isSuccess) null else "group_row_cleanup_pending",
                fields = mapOf("pending" to control.resources.pendingKeys),
            )
        }
        // The identity check keeps a replacement control registered meanwhile from being removed.
        if (result.isSuccess && groupInstallControls[dialog] === control) {
            groupInstallControls.remove(dialog)
        }
        return result.isSuccess
    }

    /**
     * Per-pass upkeep of the group-install button. Depending on what it finds, it removes the
     * button, repositions it, refreshes its enabled state, or rebuilds it when its anchor, host,
     * size, locale or row state changed.
     */
    internal fun maintainGroupInstallControl(coreUI: UIPanelAPI, dialog: UIPanelAPI, table: UIPanelAPI) {
        // A build is in progress. Returning here keeps callbacks fired during construction from
        // starting a second build or a detach.
        if (groupInstallControls[dialog]?.preparing == true) return
        if (!HullModGroupInstaller.showControl(searchState.selectedItemGroup)) {
            reportGroupInstallAttach(dialog, if (detachGroupInstallControl(dialog)) {
                "not_in_group_mode"} else "detach_failed", null, null)
            return
        }
        val modsLayout = NativeTableAdapter.NormalInstallContext.resolveModsWidget(dialog)
        val addButton = runCatching {
            modsLayout?.let { GameAccess.invoke(it, "getAdd") as? ButtonAPI }
        }.getOrNull()
        val permButton = runCatching {
            modsLayout?.let { GameAccess.invoke(it, "getPerm") as? ButtonAPI }
        }.getOrNull()
        // The back button is the only button in the mods widget other than add and perm. Zero or
        // several candidates give null, and the control is then detached.
        val backButton = modsLayout?.childrenCopy?.filterIsInstance<ButtonAPI>()
            ?.filter { it !== addButton && it !== permButton }?.singleOrNull()
        val existing = groupInstallControls[dialog]
        // A zero-sized back button is not laid out yet, so nothing is anchored to it.
        if (modsLayout == null || backButton == null
            || backButton.width <= 0f || backButton.height <= 0f) {
            reportGroupInstallAttach(dialog, if (detachGroupInstallControl(dialog)) {
                "native_back_unavailable"} else "detach_failed", null, null)
            return
        }
        val gap = HullModGroupInstaller.buttonGap(
            Global.getCurrentState() == GameState.CAMPAIGN, backButton.height)
        // Offsets are measured from the mods widget's bottom-left, so they describe the back
        // button's place within that widget, together with its size and the requested gap.
        val geometry = HullModGroupInstaller.AnchorGeometry(
            backButton.left - modsLayout.left, backButton.bottom - modsLayout.bottom,
            backButton.width, backButton.height, gap)
        val existingButton = existing?.button?.get()
        val existingPanel = existing?.panel?.get()
        // Sizes must match the back button within half a unit. A row panel 120.3 wide beside a
        // back button 120.0 wide matches; 121 forces a rebuild.
        val dimensionsMatch = existingPanel != null && existingButton != null
            && kotlin.math.abs(existingPanel.width - backButton.width) <= 0.5f
            && kotlin.math.abs(existingPanel.height - backButton.height) <= 0.5f
            && kotlin.math.abs(existingButton.width - backButton.width) <= 0.5f
            && kotlin.math.abs(existingButton.height - backButton.height) <= 0.5f
        // Reuse requires the same host and anchor, a panel still mounted under the host, and a
        // live button.
        if (existing != null && existing.host.get() === modsLayout
            && existing.anchor.get() === backButton && existingPanel != null
            && existingPanel.parent === modsLayout && existingButton != null) {
            val row = existingPanel.plugin as? FilterRow
            if (row?.treeQualified() == true
                && existing.contentLocale == I18n.locale
                && !existing.geometry.sizeChanged(geometry) && dimensionsMatch) {
                // Only the placement moved. If re-placing fails, the button is disabled and the
                // old geometry kept, so the next pass tries again.
                if (existing.geometry.placementChanged(geometry)) {
                    val placed = runCatching { existingPanel.position.belowMid(backButton, gap) }.isSuccess
                    if (!placed) {
                        (existingPanel.plugin as FilterRow).setButtonEnabled(existingButton, false)
                        reportGroupInstallAttach(dialog, "reposition_failed", backButton, existingButton)
                        return
                    }
                    existing.geometry = geometry
                    reportGroupInstallAttach(dialog, "repositioned", backButton, existingButton)
                }
                (existingPanel.plugin as FilterRow).setButtonEnabled(
                    existingButton, canInstallGroup(coreUI, dialog, table))
                return
            }
        }
        // Any other mismatch means replacement. If the old control cannot be detached, no second
        // control is built next to it.
        if (!detachGroupInstallControl(dialog)) {
            reportGroupInstallAttach(dialog, "replace_failed", backButton, existingButton)
            return
        }
        // The control is registered with preparing set before building, so reentrant maintenance
        // returns early. Its workspace lets a workspace teardown find it.
        val control = GroupInstallControl(
            WeakReference(modsLayout), WeakReference(null), WeakReference(backButton),
            WeakReference(null), geometry).also {
            it.workspace = WeakReference(coreUI)
            it.preparing = true
        }
        groupInstallControls[dialog] = control
        try {
            // The row's token stays valid only while the control is not retired, its workspace is
            // still this core UI, it is still the registered control for the dialog, and its host
            // is unchanged.
            val row = FilterRow(
                modsLayout,
                width = backButton.width,
                height = backButton.height,
                picker = dialog,
                refreshPickerOnAction = false,
                canInteract = {
                    !control.retired && control.workspace.get() === coreUI
                        && groupInstallControls[dialog] === control && control.host.get() === modsLayout
                },
                attachToParent = false,
            )
            // The panel is recorded before mounting, so the unmount cleanup can reach it.
            control.panel = WeakReference(row.panel)
            // Retired during row construction: preparing is cleared first, because the owned
            // cleanups throw while it is set.
            if (control.retired) {
                control.preparing = false
                detachGroupInstallControl(dialog)
                return
            }
            // The click handler reads the selected group at click time. installGroup then checks
            // again that the group is unchanged and installable.
            val button = row.actionButton(
                text = I18n.text("groups.installHullmods"),
                x = 0f,
                y = 0f,
                width = backButton.width,
                enabled = canInstallGroup(coreUI, dialog, table),
                tooltip = I18n.text("groups.installTooltip"),
                action = {
                    searchState.selectedItemGroup?.let { group -> installGroup(coreUI, dialog, table, group) }
                },
            )
            control.button = WeakReference(button)
            if (!control.retired) NativePanelTree.mountOnce(modsLayout, row.panel)
            if (!control.retired) row.panel.position.belowMid(backButton, gap)
            // preparing is cleared before the final retired check, so the detach can actually run
            // its cleanups.
            control.preparing = false
            if (control.retired) {
                detachGroupInstallControl(dialog)
                return
            }
            reportGroupInstallAttach(dialog, "mounted", backButton, button)
        } catch (error: Throwable) {
            // On any failure the control is retired and a best-effort cleanup is run. It stays
            // registered, so a later pass must detach it before building again, and the error is
            // rethrown.
            control.preparing = false
            control.retired = true
            runCatching { control.resources.close() }
            reportGroupInstallAttach(
                dialog,
                "prepare_failed",
                backButton,
                control.button.get(),
            )
            throw error
        }
    }

    /**
     * The status is recorded even when diagnostics are off, and it is logged only when it differs
     * from the previous one. mounted and repositioned count as success, the four *_failed statuses
     * as failure, and the others as skipped.
     */
    private fun reportGroupInstallAttach(dialog: UIPanelAPI,
        status: String, back: ButtonAPI?, button: ButtonAPI?) {
        if (groupInstallAttachStatus.put(dialog, status) == status
            || !RefitSettings.dumpUiDiagnostics) return
        RFDebugLog.diagnostic(
            feature = "hullmod_group_install",
            panel = "hullmod",
            lifecycle = RFDebugLog.lifecycle(dialog, "hullmod"),
            target = "button",
            phase = "attach",
            status = when (status) {
                "mounted", "repositioned" -> "success"
                "prepare_failed", "detach_failed", "replace_failed", "reposition_failed" -> "failure"
                else -> "skipped"
            },
            reason = status.takeUnless { it == "mounted" },
            fields = mapOf(
                "anchor" to back?.compactBounds(),
                "button" to button?.compactBounds(),
                "gameState" to Global.getCurrentState().name,
                "requestedGap" to back?.let {
                    HullModGroupInstaller.buttonGap(
                        Global.getCurrentState() == GameState.CAMPAIGN, it.height)
                },
            ),
        )
    }

    /**
     * Runs when the button is clicked. If the selection changed or the group is no longer
     * installable, it does nothing.
     */
    internal fun installGroup(
        coreUI: UIPanelAPI,
        dialog: UIPanelAPI,
        table: UIPanelAPI,
        group: Int,
    ) {
        if (searchState.selectedItemGroup != group ||
            !canInstallGroup(coreUI, dialog, table)) return
        val context = NativeTableAdapter.NormalInstallContext.resolve(coreUI, dialog, table)
            ?: return
        // Member ids are copied into a list once, so the run and the diagnostic report the same
        // members.
        val ids = ItemGroups.ids(ItemGroupKind.HULLMOD, group).toList()
        val candidates = installCandidates(dialog, context.ship)
        // A null result means the candidate list could not be read or classified. It is logged as
        // an error and reported to the player, and nothing is installed.
        if (candidates == null) {
            RFDebugLog.error(
                "Hullmod group install: native candidates unavailable",
                IllegalStateException("getAvailableHullMods lookup or candidate classification failed"),
            )
            if (RefitSettings.dumpUiDiagnostics) RFDebugLog.diagnostic(
                feature = "hullmod_group_install",
                panel = "hullmod",
                lifecycle = RFDebugLog.lifecycle(dialog, "hullmod"),
                target = "group:$group",
                phase = "commit",
                status = "failure",
                reason = "candidates_unavailable",
                fields = mapOf(
                    "group" to group,
                    "memberCount" to ids.size,
                    "moduleSlots" to context.target.moduleSlots,
                ),
            )
            reportGroupInstall(I18n.text("groups.installUnavailable"))
            return
        }
        // Installs members one at a time through install, with the same guards canInstallGroup
        // used.
        val result = HullModGroupInstaller.run(
            ids,
            candidates,
            { context.stillCurrent() },
            { context.isInstalled(it) },
            { context.canInstall(it) },
            { id, _ -> context.install(id) },
        )
        // The table is refiltered only while the install context is still current. A stop reported
        // by the installer takes precedence; otherwise a failed refresh becomes
        // "table_refresh_failed". With no stop and a successful refresh the player sees the
        // summary text, and in any other case the stopped text.
        val freshTable = context.stillCurrent() && filterHullmods(dialog, table)
        val failureReason = result.stopReason ?: if (freshTable) null else "table_refresh_failed"
        if (RefitSettings.dumpUiDiagnostics) RFDebugLog.diagnostic(
            feature = "hullmod_group_install",
            panel = "hullmod",
            lifecycle = RFDebugLog.lifecycle(dialog, "hullmod"),
            target = "group:$group",
            phase = "commit",
            status = if (failureReason == null) "success" else "failure",
            reason = failureReason,
            fields = mapOf(
                "group" to group,
                "memberCount" to ids.size,
                "targetKind" to if (context.target.moduleSlots.isEmpty()) "main" else "module",
                "moduleSlots" to context.target.moduleSlots,
                "targetHullId" to context.target.hullId,
                "targetVariantId" to context.target.variantId,
                "installedCount" to result.installed.size,
                "alreadyInstalledCount" to result.alreadyInstalled.size,
                "unavailableCount" to result.unavailable.size,
                "blockedCount" to result.blocked.size,
                "uncertainCount" to result.uncertainCount,
                "tableRefreshed" to freshTable,
                "installedIds" to result.installed.take(24),
                "stoppedAt" to result.stoppedAt,
            ),
        )
        val key = if (failureReason == null) "groups.installSummary" else "groups.installStopped"
        reportGroupInstall(I18n.text(
            key,
            "installed" to result.installed.size,
            "skipped" to result.skippedCount,
            "uncertain" to result.uncertainCount,
        ))
    }

    /**
     * The message goes to the campaign message list only in the campaign. In other states, or when
     * that call throws, it is logged instead.
     */
    private fun reportGroupInstall(message: String) {
        val displayed = runCatching {
            if (Global.getCurrentState() != GameState.CAMPAIGN) {
                false
            } else {
                Global.getSector().campaignUI.addMessage(message)
                true
            }
        }.getOrDefault(false)
        if (!displayed) RFDebugLog.info("Hullmod group install: $message")
    }

    /**
     * Wraps filtering in a row-count measurement. The cast assumes measureRows returns the block's
     * result.
     */
    internal fun filterHullmods(dialog: UIPanelAPI, table: UIPanelAPI, rebuild: Boolean = true): Boolean =
        UiPerformance.measureRows(
            dialog, "hullmod", UiPerformance.Operation.FILTER,
            { NativeTableAdapter.rows(table).size }, { filterHullmodsImpl(dialog, table, rebuild) },
        ) as Boolean

    /**
     * Returns true only when filtering finished in ENHANCED mode. Other modes return false, and
     * exceptions are logged and return false.
     */
    private fun filterHullmodsImpl(dialog: UIPanelAPI, table: UIPanelAPI, rebuild: Boolean): Boolean = runCatching {
        if (RefitSettings.effectiveHullModPanelMode != PanelTakeoverMode.ENHANCED) return@runCatching false
        // Overlay row data is invalidated before the rows are removed or reordered.
        HullModMarkOverlay.invalidateRows()
        // Scroll positions are saved here and restored in the finally block, so removing and
        // reordering rows does not move the scroll view, even on failure.
        val scrolls = NativeTableAdapter.saveScroll(table)
        try {
            // With rebuild set, the native sync first restores the full unfiltered row set.
            // Callers pass false when the native table has just repopulated itself.
            if (rebuild) UiPerformance.measureRows(
                dialog, "hullmod", UiPerformance.Operation.NATIVE_REBUILD,
                { NativeTableAdapter.rows(table).size },
                { GameAccess.invoke(dialog, "syncTableToEffectiveStandardModFilters", true) },
            )
            NativeTableAdapter.restoreContentWidth(table)

            val rows = NativeTableAdapter.rows(table)
            // Rows are keyed by identity, so distinct row objects never share an entry even if
            // they compare equal.
            val specs = IdentityHashMap<Any, HullModSpecAPI>()
            // Group and criteria snapshots are taken once, so every row is judged against the same
            // selection.
            val groups = ItemGroups.selectionSnapshot(ItemGroupKind.HULLMOD, searchState)
            val criteria = FeatureSelection.snapshot(searchState)
            UiPerformance.measureRows(
                dialog,
                "hullmod",
                UiPerformance.Operation.CANDIDATE_READ,
                { rows.size },
                {
                    rows.forEach { row -> rowSpec(row)?.let { spec -> specs[row] = spec } }
                },
            )
            val rejected = UiPerformance.measureRows(
                dialog,
                "hullmod",
                UiPerformance.Operation.FILTER_MATCH,
                { rows.size },
                {
                    rows.filter { row ->
                        val spec = specs[row]
                        spec == null || !SelectionEngine.accepts(spec, criteria, null, groups)
                    }
                },
            )
            // An identity set keeps the membership test in filterNot constant-time per row.
            val rejectedSet = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
            rejectedSet.addAll(rejected)
            val remaining = rows.filterNot(rejectedSet::contains)
            val ordered = UiPerformance.measureRows(
                dialog,
                "hullmod",
                UiPerformance.Operation.SORT,
                { remaining.size },
                {
                    // Grouped ids come first when groupFirst is set. Favorites are then moved
                    // forward, but only in the NORMAL list mode.
                    val grouped = if (searchState.presentation.groupFirst) {
                        SelectionEngine.groupFirst(
                            remaining,
                            groups.grouped,
                        ) { row -> specs[row]?.id.orEmpty() }
                    } else remaining
                    if (searchState.listMode == HullModListMode.NORMAL) {
                        SelectionEngine.favoriteFirst(grouped, searchState.favoriteIds) { row ->
                            specs[row]?.id.orEmpty()
                        }
                    } else grouped
                },
            )
            // Lists are compared element by element with equals. The native reorder is requested
            // only when the order actually differs.
            val reorderRequested = ordered != remaining
            if (rejected.isNotEmpty()) UiPerformance.measureRows(
                dialog, "hullmod", UiPerformance.Operation.NATIVE_REMOVE,
                { rejected.size }, { GameAccess.invoke(table, "removeItems", rejected) },
            )
            // Counts as returned when no reorder was needed, or when the native call gave anything
            // other than false. An exception counts as not returned, which leaves the native order
            // and geometry in place.
            val reorderReturned = !reorderRequested || UiPerformance.measureRows(
                dialog,
                "hullmod",
                UiPerformance.Operation.NATIVE_REORDER,
                { ordered.size },
                {
                    runCatching {
                        GameAccess.invoke(table, "reorderItems", ordered) != false
                    }.getOrDefault(false)
                },
            ) as Boolean
            if (!reorderReturned) {
                RFDebugLog.info(
                    "Hullmod item priority unavailable; preserving native row geometry and order"
                )
            }
            // The priority diagnostic runs while groupFirst is on, when a reorder was requested,
            // or once after groupFirst changes.
            if (RefitSettings.dumpUiDiagnostics && (
                searchState.presentation.groupFirst || reorderRequested ||
                    dumpedGroupPriority[dialog] != searchState.presentation.groupFirst
                )
            ) {
                val actual = NativeTableAdapter.rows(table)
                // Each row is summarized by its id, its top, and the top and bottom of its button,
                // for the remaining, expected and actual orders.
                fun summary(list: List<Any>) = list.map { row ->
                    val button = NativeTableAdapter.rowButton(row)
                    HullModPriorityDiagnostics.Row(
                        specs[row]?.id, (row as? UIComponentAPI)?.top,
                        button?.top, button?.bottom,
                    )
                }
                val fields = HullModPriorityDiagnostics.fields(
                    summary(remaining),
                    summary(ordered),
                    summary(actual),
                ) + mapOf(
                    "groupFirst" to searchState.presentation.groupFirst,
                    "favoriteFirst" to (searchState.listMode == HullModListMode.NORMAL),
                    "groupedIdCount" to ItemGroups.allIds(ItemGroupKind.HULLMOD).size,
                    "reorderRequested" to reorderRequested,
                    "nativeReorderReturned" to reorderReturned,
                    "tableWidth" to table.width,
                    "headerWidth" to (NativeTableAdapter.header(table) as? UIComponentAPI)?.width,
                    "firstButtonWidth" to actual.firstOrNull()?.let(NativeTableAdapter::rowButton)?.width,
                    "listItemWidth" to runCatching {
                        (GameAccess.invoke(table, "getList")
                            ?.let { GameAccess.invoke(it, "getItemWidth") } as? Number)?.toFloat()
                    }.getOrNull(),
                )
                RFDebugLog.diagnostic(
                    feature = "hullmod_priority",
                    panel = "hullmod",
                    lifecycle = RFDebugLog.lifecycle(dialog, "hullmod"),
                    target = "table",
                    phase = "commit",
                    status = if (reorderReturned && fields["modelMatchesExpected"] == true
                        && fields["buttonTopDescending"] == true
                        && fields["buttonNonOverlapping"] == true
                    ) "success" else "failure",
                    reason = when {
                        !reorderReturned -> "native_order_mismatch"
                        fields["modelMatchesExpected"] != true -> "native_order_mismatch"
                        fields["buttonTopDescending"] == true
                            && fields["buttonNonOverlapping"] == true -> null
                        else -> "native_button_geometry_mismatch"
                    },
                    fields = fields,
                )
                dumpedGroupPriority[dialog] = searchState.presentation.groupFirst
            }
            // A diagnosis is built only when no row survives, using the specs of all rows read
            // before filtering. Passing null just closes any existing message.
            UiPerformance.measure(dialog, "hullmod", UiPerformance.Operation.EMPTY_DIAGNOSIS) {
                updateEmptyMessage(
                    dialog,
                    table,
                    if (ordered.isEmpty()) {
                        EmptyResultDiagnosis.hullmods(rows.mapNotNull { specs[it] }, searchState, groups)
                    } else null,
                )
            }
            // The signature is recorded after filtering, so resizeColumns can tell when the native
            // table repopulates.
            NativeTableAdapter.header(table)?.let { appliedRows[it] = rowSignature(table) }
            if (RefitSettings.dumpUiDiagnostics) RFDebugLog.info(
                "Hullmod filter query='${searchState.input.currentSearch}' rows=${rows.size} accepted=${rows.size - rejected.size}"
            )
            true
        } finally {
            NativeTableAdapter.restoreScroll(scrolls)
        }
    }.onFailure { RFDebugLog.error("HullMod search filter failed", it) }.getOrDefault(false)

    /** Re-places the dialog inside its viewport when its host or geometry changed. */
    internal fun constrainDialogPosition(dialog: UIPanelAPI): Boolean {
        // Returns true when the dialog was re-placed. The signature covers the parent's and the
        // dialog's bounds plus the layout scale and padding settings, so a change in any of them,
        // a new parent, or 100 ms passing triggers placement.
        val old = dialog.parent ?: return false
        val maintenance = positionMaintenance.getOrPut(dialog) { PositionMaintenance() }
        val now = System.nanoTime()
        fun signature() = listOf(
            old.left, old.bottom, old.width, old.height,
            dialog.left, dialog.bottom, dialog.width, dialog.height,
            LayoutDefinitions.scaleReferenceWidth,
            LayoutDefinitions.scaleReferenceHeight,
            LayoutDefinitions.minimumScale,
            LayoutDefinitions.maximumScale,
            LayoutDefinitions.sidebarPadding,
            LayoutDefinitions.sidebarPaddingMin,
            LayoutDefinitions.sidebarPaddingMax,
        )
        if (!maintenance.due(old, signature(), now)) return false
        val viewport = DialogViewportContext.resolve(dialog) ?: return false
        val metrics = ResponsiveMetrics.forScreen(viewport.width, viewport.height)
        // The margin is the larger of the dialog safe margin and the responsive padding for the
        // viewport size.
        val margin = maxOf(LayoutDefinitions.hullModDialogSafeMargin, metrics.padding)
        viewport.place(dialog, DialogHorizontalPlacement.CENTER, margin)
        // The signature is taken again after placement, so the dialog's own move does not trigger
        // another placement on the next pass.
        maintenance.remember(old, signature(), now)
        return true
    }

    /**
     * Returns true when no message exists or it closed. When the game state differs from the
     * owner's creation state it returns false and the entry stays. The entry is removed only when
     * cleanup succeeded and still maps to this owner; otherwise the owner is marked failed, which
     * stops updateEmptyMessage from rebuilding it.
     */
    internal fun closeEmptyMessage(table: UIPanelAPI): Boolean {
        val owner = emptyMessages[table] ?: return true
        owner.retired = true
        if (owner.scene !== Global.getCurrentState()) return false
        val result = runCatching { owner.resources.close() }
        if (result.isSuccess && emptyMessages[table] === owner) emptyMessages.remove(table)
        else owner.failed = true
        if (RefitSettings.dumpUiDiagnostics) RFDebugLog.diagnostic(
            feature = "hullmod",
            panel = "hullmod",
            lifecycle = RFDebugLog.lifecycle(table, "hullmod"),
            target = "empty_message",
            phase = "cleanup",
            status = if (result.isSuccess) "success" else "failure",
            reason = if (result.isSuccess) null else "empty_message_cleanup_pending",
            fields = mapOf("pending" to owner.resources.pendingKeys),
        )
        return result.isSuccess
    }

    /**
     * Closes messages matching the given dialog or workspace. The list is copied first because
     * closeEmptyMessage removes entries.
     */
    private fun closeEmptyMessages(dialog: UIPanelAPI? = null, workspace: UIPanelAPI? = null) {
        emptyMessages.entries.toList().forEach { (table, owner) ->
            val matches = dialog != null && owner.dialog.get() === dialog
                || workspace != null && owner.workspace.get() === workspace
            if (!matches) return@forEach
            owner.retired = true
            // A workspace-wide close handles each owner at most once. A dialog-specific close
            // always retries.
            if (owner.exitConsumed && dialog == null) return@forEach
            // A state mismatch skips the owner without consuming it, so a later close can still
            // handle it.
            if (owner.scene !== Global.getCurrentState()) return@forEach
            owner.exitConsumed = true
            closeEmptyMessage(table)
        }
    }

    /**
     * Replaces the table's empty message on each filter pass. An owner that failed, was retired or
     * is still being built blocks replacement, and a null message only closes the existing one.
     */
    private fun updateEmptyMessage(dialog: UIPanelAPI, table: UIPanelAPI, message: String?) {
        emptyMessages[table]?.let { owner ->
            if (owner.failed || owner.retired || owner.factoryPending) return
            if (!closeEmptyMessage(table)) return
        }
        if (message == null) return
        val host = table.parent ?: return
        val workspace = dialogWorkspaces[dialog]?.get()
        val owner = EmptyMessageOwner(dialog, workspace, host)
        // The unmount cleanup is registered before the panel exists, so closing the resources at
        // any later point undoes whatever was mounted.
        owner.resources.own("native-empty-message") {
            val panel = owner.panel.get()
            val parent = owner.parent.get()
            if (panel != null && parent != null) NativePanelTree.unmount(parent, panel)
        }
        // The owner is registered before construction, so a close during construction sets
        // retired, which the checks below observe.
        emptyMessages[table] = owner
        runCatching {
            // The message bounds come from the table and host rectangles, scaled by metrics for
            // the game window size.
            val window = GameWindowLayout.resolve(Global.getSettings())
            val metrics = ResponsiveMetrics.forScreen(window.width, window.height)
            val bounds = HullModLayoutPlan.emptyMessageBounds(
                LayoutRect(table.left, table.bottom, table.width, table.height),
                LayoutRect(host.left, host.bottom, host.width, host.height),
                metrics,
            )
            val panel = Global.getSettings().createCustom(
                bounds.width, bounds.height, null,
            )
            owner.panel = WeakReference(panel)
            // retired is checked after each construction step. The pending flag is cleared first
            // so the close can proceed.
            if (owner.retired) {
                owner.factoryPending = false
                closeEmptyMessage(table)
                return
            }
            val tooltip = panel.createUIElement(bounds.width, bounds.height, false)
            NativeControls.paragraph(tooltip, message, "tooltip")
            panel.addUIElement(tooltip).inTL(0f, 0f)
            if (owner.retired) {
                owner.factoryPending = false
                closeEmptyMessage(table)
                return
            }
            // The panel is mounted before it is positioned. A retire that arrived during mounting
            // closes it instead of positioning it.
            NativePanelTree.mountOnce(host, panel)
            owner.factoryPending = false
            if (owner.retired) {
                closeEmptyMessage(table)
            } else panel.position.inTL(bounds.x, bounds.y)
        }.onFailure { error ->
            owner.factoryPending = false
            // The failed owner stays registered, so later updates return early until it is
            // explicitly closed.
            owner.failed = true
            runCatching { owner.resources.close() }
            RFDebugLog.error(
                "Hullmod empty message preparation failed; disabled until explicit close",
                error,
            )
            if (RefitSettings.dumpUiDiagnostics) RFDebugLog.diagnostic(
                feature = "hullmod",
                panel = "hullmod",
                lifecycle = RFDebugLog.lifecycle(table, "hullmod"),
                target = "empty_message",
                phase = "prepare",
                status = "failure",
                reason = "empty_message_prepare_failed",
                fields = mapOf("pending" to owner.resources.pendingKeys),
            )
        }
    }

    /**
     * After the first failure, no further attempts are made for that dialog until its state is
     * dropped, when it becomes obsolete or at teardown.
     */
    internal fun keepDialogOnTop(dialog: UIPanelAPI) {
        if (failedLayerWrites[dialog] == true) return
        runCatching { NativeDialogLayers.tryOrderAboveWorkspace(dialog) }
            .onFailure { error ->
                failedLayerWrites[dialog] = true
                RFDebugLog.error("Hullmod layer writes disabled until dialog close", error)
            }
    }

    /**
     * Matches the known class name, or any panel exposing updateTable, tableRowSelected and
     * getRefitPanel; the && terms bind before the ||.
     */
    private fun isHullModPicker(panel: UIPanelAPI): Boolean =
        panel.javaClass.name == "com.fs.starfarer.coreui.refit.ModPickerDialogV3" ||
            GameAccess.getMethodsMatching(panel, "updateTable").isNotEmpty() &&
            GameAccess.getMethodsMatching(panel, "tableRowSelected").isNotEmpty() &&
            GameAccess.getMethodsMatching(panel, "getRefitPanel").isNotEmpty()

    /**
     * Main per-dialog pass. An attached header gets throttled row checks and button upkeep; a new
     * header gets one attachment attempt, with rollback and a fallback diagnostic if it fails.
     */
    internal fun resizeColumns(coreUI: UIPanelAPI, dialog: UIPanelAPI) {
        reportOnce("dialog", "HullModUI: found ${dialog.javaClass.name}")
        val table = UiPerformance.measure(
            dialog, "hullmod", UiPerformance.Operation.HULLMOD_TABLE_DISCOVERY,
        ) {
            // The table is the first descendant within six levels whose simple class name is
            // UITable.
            NativePanelTree.descendants(dialog, 6).firstOrNull { it.javaClass.simpleName == "UITable" }
        } ?: run {
            reportOnce("no-table", "HullModUI: dialog found, but UITable was not found")
            return
        }
        dialogWorkspaces[dialog] = WeakReference(coreUI)
        // The overlay is installed on every pass, with a callback that refilters and rebuilds the
        // table.
        HullModMarkOverlay.install(coreUI, dialog, table, searchState) {
            filterHullmods(dialog, table)
        }
        val header = NativeTableAdapter.header(table) ?: run {
            reportOnce("no-header", "HullModUI: UITable found, but its header was unavailable")
            return
        }
        if (modifiedHeaders.contains(header)) {
            val now = System.nanoTime()
            val deadline = rowCheckDeadlines[header] ?: 0L
            // Row checks run at most once every 100 ms per header. A changed signature means the
            // native table already repopulated, so filtering skips its own rebuild.
            if (now >= deadline) {
                rowCheckDeadlines[header] = now + 100_000_000L
                val rowChanged = UiPerformance.measure(
                    dialog, "hullmod", UiPerformance.Operation.HULLMOD_ROW_CHECK,
                ) {
                    appliedRows[header] != rowSignature(table)
                }
                if (rowChanged) filterHullmods(dialog, table, false)
            }
            UiPerformance.measure(
                dialog, "hullmod", UiPerformance.Operation.HULLMOD_GROUP_CONTROL,
            ) { maintainGroupInstallControl(coreUI, dialog, table) }
            return
        }
        if (!attemptedHeaders.permits(header)) return
        // The header is rejected before the attempt, so an exception cannot cause repeated
        // attempts on the same header.
        attemptedHeaders.reject(header)
        // recoverAttachment stays null until undo data is captured, so early failures report that
        // no recovery was attempted. failureStage follows progress so the fallback diagnostic
        // names the stage reached.
        var recoverAttachment: (() -> Unit)? = null
        var failureStage = "column_preflight"
        var failureReason = "layout_prerequisites_failed"
        val changed = runCatching {
            val columns = NativeTableAdapter.columns(table)
            // Messages prefixed with hullmod_ become the reported failure reason; see the
            // onFailure handler.
            check(columns.isNotEmpty()) { "hullmod_columns_unavailable" }
            val profile = HullModTableColumns.profile(columns.size)
                ?: error("hullmod_column_count_unsupported")
            reportOnce("columns-${columns.size}", "HullModUI: detected ${columns.size}-column hullmod table")
            failureStage = "header_button_mapping"
            val buttons = columns.map { NativeHullModAttachment.headerButton(it, header) }
            val mappedButtons = Collections.newSetFromMap(IdentityHashMap<UIComponentAPI, Boolean>())
            // Every column must map to a distinct header button. A button reused across columns
            // aborts the attachment.
            check(buttons.all(mappedButtons::add)) { "hullmod_header_button_reused" }
            failureStage = "header_labels"
            // The minimum width of each column is its measured label plus the reserved button
            // label width.
            val measuredLabelWidths = buttons.mapIndexed { index, button ->
                val label = NativeTableAdapter.headerLabel(button, columns[index])
                    ?: error("hullmod_column_label_unavailable:$index:${button.javaClass.name}")
                Typography.measure(label, "button") + LayoutDefinitions.buttonLabelReservedWidth
            }
            val layoutColumns = HullModTableColumns.withHeaderMinimums(profile, measuredLabelWidths)
            failureStage = "column_bounds_fields"
            val columnFloatFields = columns.map(NativeHullModAttachment::columnBounds)

            val originalWidth = table.width
            val originalHeight = table.height
            // The span of the first row, or failing that the header's width. With neither, the
            // attempt returns false without throwing, keeping the prerequisites reason.
            val originalRowSpan = NativeTableAdapter.rows(table)
                .filterIsInstance<UIComponentAPI>()
                .firstOrNull()?.width
                ?: (header as? UIComponentAPI)?.width
                ?: return@runCatching false
            val columnGap = LayoutDefinitions.resultColumnGap
            // Minimums plus a gap between each adjacent pair. For minimums 100, 60 and 80 with a
            // gap of 4: 240 + 8 = 248.
            val nativeMinimum = layoutColumns.minimums.sum() + columnGap * (layoutColumns.minimums.size - 1)

            // Current values of every column bounds field, captured so recovery can write them
            // back.
            val rollbackFields = columns.zip(columnFloatFields).flatMap { (column, columnFields) ->
                columnFields.map { field -> Triple(column, field, field.get(column)) }
            }
            val headerGeometry = HullModAttachmentRecovery(listOfNotNull(header as? UIComponentAPI) + buttons)
            var recoverSurface: (() -> Unit)? = null
            var attachmentSubmitted = false
            // Recovery first undoes the sidebar surface when its rollback was submitted, then
            // restores the column fields and the header geometry.
            recoverAttachment = {
                if (attachmentSubmitted) recoverSurface?.invoke()
                rollbackFields.forEach { (column, field, value) -> field.set(column, value) }
                headerGeometry.restore()
            }
            var computedWidths: FloatArray? = null
            failureStage = "sidebar_attach"
            val nativeSpace = UiPerformance.measure(
                dialog, "hullmod", UiPerformance.Operation.HULLMOD_SIDEBAR_ATTACH,
            ) {
                moveDesignFiltersToSidebar(
                    dialog,
                    table,
                    nativeMinimum,
                    { nativeWidth ->
                        computedWidths = HullModTableColumns.widths(
                            layoutColumns, originalRowSpan + nativeWidth - originalWidth, columnGap,
                        )
                    },
                    { rollback ->
                        recoverSurface = rollback
                        attachmentSubmitted = true
                    },
                )
            } ?: return@runCatching false
            // A non-null table width means moveDesignFiltersToSidebar called validateWidth, so the
            // widths exist.
            val widths = checkNotNull(computedWidths)
            failureStage = "column_geometry"
            UiPerformance.measure(
                dialog, "hullmod", UiPerformance.Operation.HULLMOD_COLUMN_GEOMETRY,
            ) {
                NativeHullModAttachment.applyColumnGeometry(columns, header, buttons, widths, columnFloatFields, columnGap)
            }

            failureStage = "initial_table_rebuild"
            UiPerformance.measure(
                dialog, "hullmod", UiPerformance.Operation.HULLMOD_INITIAL_TABLE_REBUILD,
            ) {
                // The native rebuild runs after the column geometry changes so the rows are
                // created at the new widths.
                GameAccess.invoke(dialog, "syncTableToEffectiveStandardModFilters", true)
                NativeTableAdapter.restoreContentWidth(table)
            }
            UiPerformance.measureRows(
                dialog, "hullmod", UiPerformance.Operation.HULLMOD_VIEWPORT_GEOMETRY,
                { 0 },
            ) {
                NativeTableAdapter.resizeViewport(table, originalWidth, nativeSpace, originalHeight)
            }
            // The table was just rebuilt, so the filter skips another rebuild. If filtering fails,
            // the attachment is rolled back.
            check(filterHullmods(dialog, table, false)) { "hullmod_initial_filter_failed" }
            true
        }.onFailure { error ->
            failureReason = (error.message?.substringBefore(':') ?: "attachment_exception")
                .takeIf { it.startsWith("hullmod_") } ?: "attachment_exception"
            reportOnce("exception", "HullModUI: layout failed: ${error::class.java.simpleName}: ${error.message}")
            log.error("HullModUI layout exception", error)
            RFDebugLog.error("HullModUI layout exception", error)
        }.getOrDefault(false)

        if (changed) {
            modifiedHeaders.add(header)
            UiPerformance.measure(
                dialog, "hullmod", UiPerformance.Operation.HULLMOD_GROUP_CONTROL,
            ) { maintainGroupInstallControl(coreUI, dialog, table) }
            // The signature is taken after initial filtering, so the next row check sees no
            // change.
            appliedRows[header] = rowSignature(table)
            reportOnce("success", "HullModUI: moved design filters to the left sidebar")
            if (RefitSettings.dumpUiDiagnostics && dumpedHeaders.add(header)) {
                UiPerformance.measure(
                    dialog,
                    "hullmod",
                    UiPerformance.Operation.HULLMOD_DIAGNOSTICS,
                ) { dumpLayoutSummary(dialog, table, header, true) }
            }
        } else {
            // Fallback: the header is forgotten, undo is attempted, and the outcome is logged. A
            // recovery failure means the dialog must be reopened.
            modifiedHeaders.remove(header)
            appliedRows.remove(header)
            val recovery = runCatching { recoverAttachment?.invoke() }
            recovery.exceptionOrNull()?.let { error ->
                RFDebugLog.error("HullModUI attachment recovery failed; reopening required", error)
            }
            RFDebugLog.diagnostic(
                feature = "hullmod",
                panel = "hullmod",
                lifecycle = RFDebugLog.lifecycle(dialog, "hullmod"),
                target = "table",
                phase = "attach",
                status = "fallback",
                reason = failureReason,
                fields = mapOf(
                    "retryBoundary" to "CLOSE",
                    "recoveryAttempted" to (recoverAttachment != null),
                    "recoverySucceeded" to recovery.isSuccess,
                    "failureStage" to failureStage,
                ),
            )
            reportOnce("unchanged", "HullModUI: layout prerequisites were not met")
            if (RefitSettings.dumpUiDiagnostics && dumpedHeaders.add(header)) {
                UiPerformance.measure(
                    dialog,
                    "hullmod",
                    UiPerformance.Operation.HULLMOD_DIAGNOSTICS,
                ) { dumpLayoutSummary(dialog, table, header, false) }
            }
        }
    }

    /**
     * Moves the native design tag filters into a sidebar beside the table and
     * returns the new table width, or null when the layout could not be applied.
     */
    private fun moveDesignFiltersToSidebar(
        dialog: UIPanelAPI,
        table: UIPanelAPI,
        minimumTableContentWidth: Float,
        validateWidth: (Float) -> Unit,
        preparedRecovery: (() -> Unit) -> Unit,
    ): Float? {
        // The tag panel's parent's parent is the design section that is relocated. Every link must
        // exist before anything is changed.
        val tags = findTags(dialog) ?: return null
        val tagsPanel = tags.parent ?: return null
        val designSection = tagsPanel.parent ?: return null
        // The design section must share the table's parent.
        if (designSection.parent !== table.parent) return null

        val originalTableWidth = table.width
        val originalTableHeight = table.height
        // The distance from the dialog's top to the table's top is passed to the plan as the tag
        // top inset.
        val nativeTagTopInset = dialog.top - table.top
        val layoutRoot = table.parent ?: return null
        // Native offsets are clamped at zero; they are used only in diagnostics.
        val oldSidebarLeft = (designSection.left - layoutRoot.left).coerceAtLeast(0f)
        val oldTableRightGap = (dialog.right - table.right).coerceAtLeast(0f)
        val viewport = DialogViewportContext.resolve(dialog) ?: return null
        val context = viewport.measure()
        val outerPadding = maxOf(1f, context.metrics.padding)
        val oldLeftPadding = outerPadding
        // Trailing padding keeps the native gap to the table's right when it is wider than the
        // outer padding.
        val oldRightPadding = maxOf(outerPadding, oldTableRightGap)
        // A null plan aborts before any change. The Maximum picker height setting selects the
        // plan's height mode.
        val plan = HullModLayoutPlan.measure(
            context,
            oldLeftPadding,
            oldRightPadding,
            nativeTagTopInset,
            minimumTableContentWidth,
            RefitSettings.pickerHeightMode.equals("Maximum", ignoreCase = true),
            PlanRejection,
        ) ?: return null
        if (RefitSettings.dumpUiDiagnostics) {
            RFDebugLog.event("hullmod", "measure", linkedMapOf(
                "viewport" to linkedMapOf(
                    "x" to viewport.left, "y" to viewport.bottom,
                    "w" to viewport.width, "h" to viewport.height,
                ),
                "nativeSidebarOffset" to oldSidebarLeft,
                "nativeTableTrailingSpace" to oldTableRightGap,
                "outerInset" to outerPadding,
                "reservedTrailingWidth" to oldRightPadding,
                "layoutRoot" to LayoutSchemaRegistry.panel("hullmod")?.id,
                "slotBounds" to mapOf(
                    "HULLMOD_SIDEBAR" to plan.sidebarBounds,
                    "HULLMOD_TABLE" to plan.tableBounds,
                ).mapValues { (_, rect) ->
                    mapOf("x" to rect.x, "y" to rect.y, "w" to rect.width, "h" to rect.height)
                },
                "sidebarWidth" to plan.sidebarBounds.width,
                "tableWidth" to plan.tableBounds.width,
                "dialogWidth" to plan.dialogWidth,
            ))
        }
        val sidebarWidth = plan.sidebarBounds.width
        val expandedHeight = plan.sidebarBounds.height
        val tableWidth = plan.tableBounds.width
        // Called before any native change, so if computing the column widths throws, there is
        // nothing to undo.
        validateWidth(tableWidth)
        val tagWidth = SidebarLayout.contentWidth(sidebarWidth)
        val oldTagWidth = tags.width
        val storedWidth = NativeHullModAttachment.tagWidth(tags, oldTagWidth)
        // Exactly one updateTags overload taking a single boolean must exist; otherwise the
        // sidebar is not attached.
        val rebuildTags = GameAccess.getMethodsMatching(dialog, "updateTags", 1)
            .singleOrNull { it.types == listOf(Boolean::class.javaPrimitiveType) }
            ?: return null
        val oldStoredWidth = storedWidth.get(tags)
        // A snapshot of the layout root's children, so recovery can unmount anything added after
        // this point.
        val originals = layoutRoot.childrenCopy.toList()
        val containers = ArrayList<UIPanelAPI>()
        // Every panel between the table and the dialog, from innermost outwards. Their geometry is
        // restored in outer-to-inner order.
        var ancestor = table.parent
        while (ancestor != null && ancestor !== dialog) {
            containers.add(ancestor)
            ancestor = ancestor.parent
        }
        val holo = runCatching { GameAccess.invoke(dialog, "getHolo") }.getOrNull()
        // Records bounds for the dialog, the intermediate containers, the holo panel if present,
        // the design section, the table, and its children and grandchildren.
        val geometry = HullModAttachmentRecovery(
            listOf<UIComponentAPI>(dialog) + containers.asReversed() +
                listOfNotNull(holo as? UIComponentAPI) +
                listOf(designSection, table) +
                table.childrenCopy +
                table.childrenCopy.filterIsInstance<UIPanelAPI>().flatMap { child ->
                    child.childrenCopy.filterIsInstance<UIPanelAPI>()
                }
        )
        var submitted = false
        // The rollback is handed to the caller before any change. submitted is set right after, so
        // once the caller invokes the rollback it removes added children, restores the tag width,
        // rebuilds the tags and restores geometry.
        preparedRecovery {
            if (submitted) {
                layoutRoot.childrenCopy.filter { child -> originals.none { it === child } }
                    .forEach { NativePanelTree.unmount(layoutRoot, it) }
                storedWidth.set(tags, oldStoredWidth)
                tags.width = oldTagWidth
                rebuildTags.invoke(dialog, true)
                geometry.restore()
            }
        }
        submitted = true
        try {
            // The tag width is written to both the stored field and the component before the
            // native tag rebuild. If the rebuild throws, both are reverted and the error
            // propagates, which triggers the caller's recovery.
            storedWidth.set(tags, tagWidth)
            tags.width = tagWidth
            UiPerformance.measureRows(
                dialog, "hullmod", UiPerformance.Operation.HULLMOD_TAG_REBUILD,
                { 0 },
            ) { rebuildTags.invoke(dialog, true) }
        } catch (error: Exception) {
            storedWidth.set(tags, oldStoredWidth)
            tags.width = oldTagWidth
            throw error
        }
        val built = UiPerformance.measure(
            dialog, "hullmod", UiPerformance.Operation.HULLMOD_CONTROL_BUILD,
        ) {
            HullModSidebarBuilder.build(
                dialog, designSection, tags, table, sidebarWidth, expandedHeight, plan, context,
            )
        }
        // Sidebar construction failed: the tag width is reverted and the tags rebuilt as best
        // effort. Returning null makes the caller fall back and run its full recovery.
        if (!built) {
            storedWidth.set(tags, oldStoredWidth)
            tags.width = oldTagWidth
            runCatching {
                UiPerformance.measureRows(
                    dialog, "hullmod", UiPerformance.Operation.HULLMOD_TAG_REBUILD,
                    { 0 },
                ) { rebuildTags.invoke(dialog, true) }
            }
            reportOnce(
                "luna-fallback",
                "HullModUI: Luna sidebar creation failed; requesting native layout recovery",
            )
            return null
        }
        UiPerformance.measureRows(
            dialog, "hullmod", UiPerformance.Operation.HULLMOD_VIEWPORT_GEOMETRY,
            { 0 },
        ) {
            plan.applyTo(dialog, table, tableWidth, expandedHeight, originalTableWidth, originalTableHeight)
        }

        if (RefitSettings.dumpUiDiagnostics) UiPerformance.measure(
            dialog, "hullmod", UiPerformance.Operation.HULLMOD_DIAGNOSTICS,
        ) {
            RFDebugLog.event("hullmod", "attach", linkedMapOf(
                "dialog" to dialog.compactBounds(),
                "layoutParent" to layoutRoot.compactBounds(),
                "table" to table.compactBounds(),
                "dialogWidth" to plan.dialogWidth,
            ))
        }
        reportOnce(
            "geometry",
            "HullModUI: table x=${table.left} y=${table.bottom} w=${table.width} h=${table.height}; tags h=${tags.height}",
        )
        // The new table width is returned; the caller compares it with the original width to size
        // the viewport.
        return tableWidth
    }

    /** Logs the dialog, table and tag layout for diagnostics. */
    internal fun dumpLayoutSummary(
        dialog: UIPanelAPI,
        table: UIPanelAPI,
        header: Any,
        success: Boolean,
    ) {
        // Uses the same three-method search as findTags.
        val tags = NativePanelTree.descendants(dialog, 6).firstOrNull { panel ->
            GameAccess.getMethodsMatching(panel, "beginGroup").isNotEmpty() &&
                GameAccess.getMethodsMatching(panel, "addTag").isNotEmpty() &&
                GameAccess.getMethodsMatching(panel, "getSelected").isNotEmpty()
        }
        // If the children cannot be read, an empty list is logged instead.
        val children = runCatching { dialog.childrenCopy }.getOrDefault(emptyList())
        val viewport = NativeTableAdapter.viewport(table)
        RFDebugLog.event("hullmod", "layout", linkedMapOf(
            "success" to success,
            "dialogClass" to dialog.javaClass.name,
            "dialog" to dialog.compactBounds(),
            "table" to table.compactBounds(),
            "bodyViewport" to linkedMapOf(
                "left" to viewport.left,
                "right" to viewport.right,
                "bottom" to viewport.bottom,
                "top" to viewport.top,
            ),
            "header" to (header as? UIComponentAPI)?.compactBounds(),
            "headerClass" to header.javaClass.name,
            "columns" to NativeTableAdapter.columns(table).size,
            "dialogChildren" to children.size,
            "childClasses" to children.groupingBy { it.javaClass.name }.eachCount(),
            "tags" to tags?.compactBounds(),
            "tagParent" to tags?.parent?.compactBounds(),
            "tagScroll" to tags?.parent?.parent?.compactBounds(),
        ))
    }

    /**
     * A compact map of class, position, size and parent class, for diagnostic output.
     */
    private fun UIComponentAPI.compactBounds(): Map<String, Any?> = linkedMapOf(
        "class" to javaClass.name,
        "x" to left,
        "y" to bottom,
        "w" to width,
        "h" to height,
        "parent" to parent?.javaClass?.name,
    )

    /**
     * Logs a message only the first time its stage key is seen, and mirrors it to the debug log
     * when diagnostics are on.
     */
    private fun reportOnce(stage: String, message: String) {
        if (reportedStages.add(stage)) {
            log.info(message)
            if (RefitSettings.dumpUiDiagnostics) RFDebugLog.info(message)
        }
    }

    /**
     * Lifecycle of one table's empty message. factoryPending stays true until construction ends;
     * retired records a close request; failed stops rebuilds; exitConsumed marks that a
     * workspace-wide close handled it. The scene is captured at creation, and cleanup is refused
     * in any other game state.
     */
    internal class EmptyMessageOwner(
        dialog: UIPanelAPI,
        workspace: UIPanelAPI?,
        parent: UIPanelAPI,
    ) {
        val dialog = WeakReference(dialog)
        val workspace = WeakReference(workspace)
        val parent = WeakReference(parent)
        val scene: GameState = Global.getCurrentState()
        val resources = UiResourceScope()
        var panel = WeakReference<CustomPanelAPI>(null)
        var factoryPending = true
        var failed = false
        var retired = false
        var exitConsumed = false
    }
}
