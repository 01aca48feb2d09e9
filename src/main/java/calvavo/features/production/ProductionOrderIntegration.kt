/*
 * Finds one mounted custom production panel in the campaign UI on each update, passes it to a
 * lazily created order UI, and tears that state down when the panel goes away, is claimed by an
 * external owner, or the takeover mode no longer allows probing. update drives everything: two
 * nanosecond timers throttle the work, roots come from the sector's campaign UI and from
 * reflective getters on the current app state, and purchase popups and interaction dialogs are
 * probed before the panel tree is searched. The search tries a cached discovery path first, then a
 * bounded scan of children only, and finally a wider scan that also follows fields and is gated by
 * a backoff. The chosen panel is held only through a weak reference, and a second weak reference
 * remembers a panel reserved by another owner. Diagnostics fire only when a route, miss or layout
 * signature changes, and resetForGameLoad returns all of this shared state to its starting values.
 */
package calvavo.features.production

import com.fs.starfarer.api.GameState
import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.InteractionDialogAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import com.fs.starfarer.api.ui.UIPanelAPI
import com.fs.state.AppDriver
import calvavo.configuration.PanelTakeoverMode
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.diagnostics.ui.UiPerformance
import calvavo.game.ui.GameAccess
import calvavo.game.ui.NativePanelTree
import calvavo.game.ui.getBottom
import calvavo.game.ui.getChildrenCopy
import calvavo.game.ui.getHeight
import calvavo.game.ui.getLeft
import calvavo.game.ui.getParent
import calvavo.game.ui.getWidth
import java.lang.ref.WeakReference
import java.lang.reflect.Modifier
import java.util.ArrayDeque
import java.util.Collections
import java.util.IdentityHashMap

object ProductionOrderIntegration {
    /**
     * isProductionPanel compares this name exactly, so a subclass of the panel is not recognised.
     */
    private const val PANEL_CLASS = "com.fs.starfarer.campaign.command.CustomProductionPanel"

    /**
     * Weak, so a closed panel can still be garbage-collected; when get() returns null the code
     * treats it the same as having no panel.
     */
    internal var active = WeakReference<UIPanelAPI?>(null)
    /**
     * Holds a found panel that an external owner has reserved, so the ownership log and timing
     * flush happen once per panel instead of once per probe.
     */
    internal var excluded = WeakReference<UIPanelAPI?>(null)
    /**
     * Flushes and forgets the excluded panel unless it is the panel about to be used. For example,
     * with excluded A: next A changes nothing, while next B or null flushes A and clears the
     * reference.
     */
    private fun finishExcluded(next: UIPanelAPI? = null) {
        excluded.get()?.takeIf { it !== next }?.let { UiPerformance.flush(it, "production") }
        if (excluded.get() !== next) excluded.clear()
    }
    /**
     * Zero means the next update runs a full probe at once; occlusionReleased and resetForGameLoad
     * set it back to zero for that reason.
     */
    private var lastProbeNanos = 0L
    private var lastSyncNanos = 0L
    /**
     * Full discovery runs at most every 750 ms, and passive sync of an adopted panel runs at most
     * every 100 ms.
     */
    private const val INTERVAL_NANOS = 750_000_000L
    private const val SYNC_INTERVAL_NANOS = 100_000_000L
    /**
     * Last layout signature that was dumped; null means nothing has been observed for the current
     * panel, and close reports that as observed=false.
     */
    private var lastSignature: String? = null
    /**
     * These hold the last reported values so that each diagnostic fires only when its value
     * changes.
     */
    private var lastAmbiguityCount = 0
    private var lastScanLimit = false
    private var lastMissSignature: String? = null
    private var lastRouteSignature: String? = null
    /**
     * Remembers contexts where the wide scan found nothing, so identical contexts can skip it;
     * discoveryPath caches a route that was verified to reach the panel.
     */
    private val fallbackBackoff = ProductionOrderDiscoveryBackoff()
    internal val discoveryPath = ProductionOrderDiscoveryPath()
    /**
     * Lazy, and every cleanup path checks isInitialized, so the order UI is never built just to be
     * torn down.
     */
    internal val orderUi = lazy { ProductionOrderUI }

    fun update() {
        if (Global.getCurrentState() != GameState.CAMPAIGN) return
        // Probing is allowed only in ENHANCED mode. Otherwise the exclusion, backoff and cached
        // path are dropped, and an order UI that already exists gets a cleanup retry.
        if (!shouldProbe(RefitSettings.effectiveProductionPanelMode, active.get() != null)) {
            finishExcluded()
            fallbackBackoff.clear()
            discoveryPath.clear()
            if (orderUi.isInitialized()) orderUi.value.retryCleanup()
            return
        }
        val now = System.nanoTime()
        // An adopted panel is handed back by closing as soon as an external owner claims it.
        // Otherwise it is synced on the short timer even in frames where no full probe is due.
        active.get()?.let { panel ->
            ProductionOrderOwnership.externalOwner(panel)?.let {
                close()
                return
            }
            // When the order UI reports a released occlusion, the probe timer is zeroed so that
            // full discovery runs later in this same call.
            if (orderUi.value.occlusionReleased(panel)) lastProbeNanos = 0L
            if (syncDue(now, lastSyncNanos)) {
                lastSyncNanos = now
                UiPerformance.measure(
                    panel,
                    "production",
                    UiPerformance.Operation.ORDER_PASSIVE_SYNC,
                ) {
                    // Exceptions are printed rather than rethrown, so a failing sync does not stop
                    // the probe below.
                    runCatching {
                        ProductionOrderBridge.getInstance()?.syncCurrentPanel(panel, orderUi.value.modalActive())
                    }.getOrElse(Throwable::printStackTrace)
                }
            }
        }
        // For example, with the last probe at 0 s, an update at 0.5 s returns here, and one at
        // 0.75 s carries on.
        if (now - lastProbeNanos < INTERVAL_NANOS) return
        lastProbeNanos = now

        val sector = Global.getSector() ?: return
        val campaignUI = sector.campaignUI
        // A getter that throws counts as absent. With neither a dialog nor a core tab there is no
        // host, so all state is dropped and the miss signature is reset, which lets the next miss
        // log again.
        val dialog = runCatching { campaignUI.currentInteractionDialog }.getOrNull()
        val coreTab = runCatching { campaignUI.currentCoreTab }.getOrNull()
        if (dialog == null && coreTab == null) {
            finishExcluded()
            fallbackBackoff.clear()
            close()
            lastMissSignature = null
            return
        }

        // Each reflective getter is used only when exactly one zero-argument method with that name
        // exists, and any failure yields null, so a missing root only shortens the root list.
        val state = runCatching { AppDriver.getInstance().currentState }.getOrNull()

        val encounter = state?.let {
            GameAccess.getMethodsMatching(it, name = "getEncounterDialog", numOfParams = 0)
                ?.singleOrNull()
                ?.let { method -> runCatching { method.invoke(it) }.getOrNull() }
        }

        val encounterTab = encounter?.let {
            GameAccess.getMethodsMatching(it, name = "getCoreUI", numOfParams = 0)
                ?.singleOrNull()
                ?.let { method -> runCatching { method.invoke(it) }.getOrNull() }
        }

        val core = state?.let {
            GameAccess.getMethodsMatching(it, name = "getCore", numOfParams = 0)
                ?.singleOrNull()
                ?.let { method -> runCatching { method.invoke(it) }.getOrNull() }
        }

        // The order here is dialog, encounter, encounter core, then core; an empty list means
        // nothing can host the panel.
        val baseRoots = listOfNotNull(dialog, encounter, encounterTab, core)
        if (baseRoots.isEmpty()) {
            finishExcluded()
            fallbackBackoff.clear()
            close()
            return
        }

        // Interaction dialogs found by the probe go in front of the roots, deduplicated by
        // identity. Popups whose inner panel cannot be read get no host pair.
        val purchaseProbe = purchasePopups(baseRoots)
        val roots = fallbackRoots(baseRoots, purchaseProbe.dialogs)
        val purchasePopups = purchaseProbe.panels
        val purchaseHosts = purchasePopups.mapNotNull { popup ->
            purchaseInner(popup)?.let { popup to it }
        }
        // While popups are open, only their inner panels are scanned directly, so a production
        // panel elsewhere cannot win. Otherwise the current tab of each core is scanned in place
        // of the core when that tab can be read.
        val targetedRoots = if (purchasePopups.isNotEmpty()) {
            purchaseHosts.map { (_, inner) -> inner }
        } else {
            listOfNotNull(
                dialog,
                encounter,
                currentTab(encounterTab) ?: encounterTab,
                currentTab(core) ?: core,
            ) + purchaseProbe.dialogs
        }
        // This list keys the cached path. first() cannot fail here, because roots contains every
        // base root, which is never empty at this point.
        val routeRoots = roots + targetedRoots + purchasePopups + listOfNotNull(coreTab)
        val cachedPanel = UiPerformance.measure(
            routeRoots.first(),
            "production",
            UiPerformance.Operation.ORDER_DISCOVERY_PATH,
        ) {
            discoveryPath.cached(routeRoots, now, purchaseProbe)
        }

        // A cached hit is wrapped as a one-panel result with nothing visited. A miss runs a
        // shallow scan of children only, capped at 256 nodes and depth 8.
        val direct = if (cachedPanel != null) Discovery(listOf(cachedPanel), 0, false)
        else discover(targetedRoots, fields = false, limit = 256, maxDepth = 8)
        // For example, zero panels, two panels, or a scan that hit its limit all need the
        // fallback; only exactly one panel within limits does not.
        val fallbackNeeded = needsFallback(direct.panels.size, direct.limitReached)
        val discoveryContext = roots + targetedRoots
        // The context revision is read only when the fallback is needed. A null revision means the
        // context could not be read, and it is logged as fallbackContextReadable=false.
        val discoveryRevision = if (fallbackNeeded) UiPerformance.measure(
            discoveryContext.first(),
            "production",
            UiPerformance.Operation.DISCOVERY_CHECK,
        ) { fallbackBackoff.revision(discoveryContext, coreTab) } else 0
        val fallbackDeferred = fallbackNeeded && fallbackBackoff.defer(
            discoveryContext,
            discoveryRevision,
            now,
            direct.panels.size,
            ownsActive = active.get() != null,
            purchaseOpen = purchasePopups.isNotEmpty(),
        )
        // The wide scan uses the default limits (fields, 3,000 nodes, depth 12) and starts at
        // purchase inner panels and popups, ahead of the other roots.
        val discovery = if (!fallbackNeeded || fallbackDeferred) direct else discover(fallbackRoots(purchaseHosts.map { it.second } + purchasePopups, roots))
        // A result is trusted only if neither the node limit nor the popup probe hid part of the
        // tree.
        val scanIncomplete = discovery.limitReached || !purchaseProbe.complete
        // A miss is remembered only when a fallback actually ran, its revision was readable, and
        // the scan was complete and found nothing; any found panel resets the backoff.
        if (fallbackNeeded && !fallbackDeferred && discoveryRevision != null && discovery.panels.isEmpty() && !scanIncomplete) {
            fallbackBackoff.rememberMiss(discoveryContext, discoveryRevision, now)
        } else if (discovery.panels.isNotEmpty()) {
            fallbackBackoff.clear()
        }
        // Only panel roots can vouch for a candidate. The field walk can reach values that are not
        // attached under any host, and this filter rejects them.
        val productionHosts = targetedRoots.filterIsInstance<UIPanelAPI>()
        val mountedPanels = discovery.panels.filter { candidate ->
            productionHosts.any { it === candidate || NativePanelTree.isMountedUnder(it, candidate) }
        }
        // While popups are open, a candidate must sit under a popup's inner panel, and be distinct
        // from it, while the popup is still mounted in its parent and still returns that same
        // inner panel.
        val commandCandidates = mountedPanels.filter { candidate ->
            purchaseHosts.any { (popup, expectedInner) ->
                purchaseHostAccepted(
                    popupMounted = getParent(popup)?.let { NativePanelTree.isMountedUnder(it, popup) } == true,
                    innerCurrent = purchaseInner(popup) === expectedInner,
                    panelMounted = candidate !== expectedInner &&
                        NativePanelTree.isMountedUnder(expectedInner, candidate),
                )
            }
        }
        val eligible = if (purchasePopups.isNotEmpty()) commandCandidates
        else mountedPanels
        // The previously adopted panel is checked with the same mount and popup tests that
        // candidates must pass.
        val retainedBefore = active.get()
        val retainedMounted = retainedBefore != null &&
            productionHosts.any { it === retainedBefore || NativePanelTree.isMountedUnder(it, retainedBefore) } &&
            (purchasePopups.isEmpty() || purchaseHosts.any { (popup, expectedInner) ->
                purchaseHostAccepted(
                    popupMounted = getParent(popup)?.let { NativePanelTree.isMountedUnder(it, popup) } == true,
                    innerCurrent = purchaseInner(popup) === expectedInner,
                    panelMounted = retainedBefore !== expectedInner &&
                        NativePanelTree.isMountedUnder(expectedInner, retainedBefore),
                )
            })
        // For example: limit hit, A adopted and mounted, eligible=[A] keeps A; eligible=[A,B]
        // keeps nothing.
        val retainedOnly = retainOnIncompleteScan(
            scanIncomplete,
            retainedMounted,
            competingCandidate = eligible.any { it !== retainedBefore },
        )
        // An incomplete scan with no retained panel yields no candidate instead of trusting a
        // partial result.
        val candidates = when {
            retainedOnly -> listOfNotNull(retainedBefore)
            scanIncomplete -> emptyList()
            else -> eligible
        }
        // A compact key of this probe's decisions, so the locate diagnostic is logged only when
        // the route changes.
        val routeSignature = buildString {
            append(when {
                cachedPanel != null -> "verified_path"
                fallbackDeferred -> "fallback_backoff"
                fallbackNeeded -> "bounded_fallback"
                else -> "current_tree"
            })
            append(':').append(discoveryRevision != null)
            append(':').append(scanIncomplete)
            append(':').append(retainedOnly)
            append(':').append(candidates.size)
            append(':').append(purchasePopups.size)
            append(':').append(direct.panels.size)
            append(':').append(discovery.panels.size)
            append(':').append(mountedPanels.size)
            append(':').append(commandCandidates.size)
            append(':').append(purchaseHosts.size)
            append(':').append(purchaseProbe.dialogs.size)
            append(':').append(purchaseProbe.complete)
        }
        if (routeSignature != lastRouteSignature) {
            // Status is success only when exactly one candidate remains; more than one counts as
            // skipped.
            RFDebugLog.diagnostic(
                feature = "production_order",
                panel = "production",
                lifecycle = null,
                "dialog",
                phase = "locate",
                status = if (candidates.size == 1) "success" else "skipped",
                reason = when {
                    cachedPanel != null -> "verified_path"
                    fallbackDeferred -> "fallback_backoff"
                    fallbackNeeded -> "bounded_fallback"
                    else -> "current_tree"
                },
                fields = mapOf(
                    "directVisited" to direct.visited,
                    "visited" to discovery.visited,
                    "limitReached" to scanIncomplete,
                    "candidateCount" to candidates.size,
                    "retainedActive" to retainedOnly,
                    "activeMounted" to retainedMounted,
                    "fallbackDeferred" to fallbackDeferred,
                    "fallbackContextReadable" to (discoveryRevision != null),
                    "decision" to when {
                        cachedPanel != null -> "verified_owner_path"
                        fallbackDeferred -> "fallback_deferred"
                        retainedOnly -> "incomplete_scan_retained"
                        scanIncomplete -> "incomplete_scan_rejected"
                        else -> "complete_scan"
                    },
                    "directCandidateCount" to direct.panels.size,
                    "directLimitReached" to direct.limitReached,
                    "rawCandidateCount" to discovery.panels.size,
                    "mountedCandidateCount" to mountedPanels.size,
                    "purchaseCandidateCount" to commandCandidates.size,
                    "mountRejectedCount" to (discovery.panels.size - mountedPanels.size),
                    "purchaseInnerCount" to purchaseHosts.size,
                    "purchaseHostContract" to "mounted_popup_current_inner_mounted_panel",
                    "purchasePopupCount" to purchasePopups.size,
                    "interactionHostCount" to purchaseProbe.dialogs.size,
                    "purchaseProbeComplete" to purchaseProbe.complete,
                ),
            )
        }
        lastRouteSignature = routeSignature
        // Ambiguity is treated like a miss: any count other than one leaves panel null.
        val panel = candidates.singleOrNull()
        // A cached hit leaves the stored path alone. Otherwise a new path is stored only from a
        // complete scan that settled on exactly one panel.
        if (cachedPanel == null) {
            discoveryPath.clear()
            if (panel != null && !discovery.limitReached && purchaseProbe.complete) {
                discoveryPath.remember(routeRoots, panel, now)
            }
        }
        // Passing the found panel keeps an exclusion that is already recorded for that same panel.
        finishExcluded(panel)
        if (panel == null) {
            close()
            // Built from the root types and scan completeness, so the miss is logged again only
            // when these change.
            val missSignature = listOf(
                coreTab,
                dialog?.javaClass?.name,
                encounter?.javaClass?.name,
                encounterTab?.javaClass?.name,
                core?.javaClass?.name,
                scanIncomplete,
            ).joinToString("|")
            if (missSignature != lastMissSignature) {
                RFDebugLog.diagnostic(
                    feature = "production_order",
                    panel = "production",
                    lifecycle = null,
                    "dialog",
                    phase = "discover",
                    status = "skipped",
                    reason = "panel_not_found",
                    fields = mapOf(
                        "coreTab" to coreTab?.name,
                        "dialog" to dialog?.javaClass?.name,
                        "encounter" to encounter?.javaClass?.name,
                        "encounterCore" to encounterTab?.javaClass?.name,
                        "core" to core?.javaClass?.name,
                        "visited" to discovery.visited,
                        "limitReached" to scanIncomplete,
                        "interactionHostCount" to purchaseProbe.dialogs.size,
                        "purchaseProbeComplete" to purchaseProbe.complete,
                    ),
                )
            }
            lastMissSignature = missSignature
            // Logged only when the ambiguous count changes; success resets the count to zero
            // below.
            if (candidates.size > 1 && candidates.size != lastAmbiguityCount) {
                RFDebugLog.diagnostic(
                    feature = "production_order",
                    panel = "production",
                    lifecycle = null,
                    "dialog",
                    phase = "discover",
                    status = "skipped",
                    reason = "multiple_panels",
                    fields = mapOf("candidateCount" to candidates.size),
                )
            }
            lastAmbiguityCount = candidates.size
            // Logged on the change from complete to incomplete, not on every incomplete probe.
            if (scanIncomplete && !lastScanLimit) {
                RFDebugLog.diagnostic(
                    feature = "production_order",
                    panel = "production",
                    lifecycle = null,
                    "dialog",
                    phase = "discover",
                    status = "skipped",
                    reason = "scan_limit",
                    fields = mapOf("visited" to discovery.visited),
                )
            }
            lastScanLimit = scanIncomplete
            return
        }

        lastAmbiguityCount = 0
        // A reserved panel is logged and flushed only the first time it is seen. close keeps the
        // path so that the next probe finds the panel quickly.
        val delegated = ProductionOrderOwnership.externalOwner(panel)
        if (delegated != null) {
            if (excluded.get() !== panel) {
                UiPerformance.flush(panel, "production")
                RFDebugLog.diagnostic(
                    feature = "production_order",
                    panel = "production",
                    lifecycle = RFDebugLog.lifecycle(panel, "production"),
                    "dialog",
                    phase = "ownership",
                    status = "skipped",
                    reason = "delegate_reserved",
                    fields = mapOf("owner" to delegated),
                )
            }
            excluded = WeakReference(panel)
            close(rememberPath = true)
            return
        }
        finishExcluded()
        lastScanLimit = false
        lastMissSignature = null
        // A different panel replaces the old one. The path stored above is kept, and with
        // productionPanelMode set to VANILLA the panel is never adopted.
        if (active.get() !== panel) {
            // Flush timings from the replaced lifecycle before the new panel owns any state.
            close(rememberPath = true)
            if (RefitSettings.productionPanelMode == PanelTakeoverMode.VANILLA) return
            active = WeakReference(panel)
            lastSignature = null
            RFDebugLog.diagnostic(
                feature = "production_order",
                panel = "production",
                lifecycle = RFDebugLog.lifecycle(panel, "production"),
                "dialog",
                phase = "enter",
                status = "success",
            )
        }
        // The popup is prepared only when exactly one purchase host contains the panel.
        purchaseHosts
            .singleOrNull { (_, inner) -> NativePanelTree.isMountedUnder(inner, panel) }
            ?.let { (popup, inner) ->
                UiPerformance.measure(
                    panel,
                    "production",
                    UiPerformance.Operation.ORDER_POPUP_PREPARE,
                ) { orderUi.value.preparePurchasePopup(popup, inner, panel) }
            }
        UiPerformance.measure(
            panel,
            "production",
            UiPerformance.Operation.ORDER_BROWSER_UPDATE,
        ) { orderUi.value.update(panel) }

        // Without dumps the signature stays null, so the summary written by close reports
        // observed=false.
        if (!RefitSettings.dumpUiDiagnostics) {
            lastSignature = null
            return
        }
        val nodes = snapshot(panel)
        val browsers = browserRegions(panel)
        // Both node keys and browser regions go into the signature, so a change in either triggers
        // a new dump.
        val signature = nodes.joinToString("|", transform = SignatureFormatter) + browsers

        if (signature == lastSignature) return
        lastSignature = signature

        RFDebugLog.diagnostic(
            feature = "production_order",
            panel = "production",
            lifecycle = RFDebugLog.lifecycle(panel, "production"),
            "dialog",
            phase = "discover",
            status = "success",
            fields = linkedMapOf(
                "class" to panel.javaClass.name,
                "rect" to rect(panel),
                "nodeCount" to nodes.size,
                "truncated" to (nodes.size == 64),
                "nodes" to nodes,
                "browserRegions" to browsers,
                "ownedUiFields" to ownedUiFields(panel),
            ),
        )
    }

    /**
     * Always detaches the order UI and zeroes the sync timer, which syncDue treats as due, even
     * when no panel is adopted. The summary log and the flush need the adopted panel, so they are
     * skipped without one.
     */
    private fun close(rememberPath: Boolean = false) {
        if (!rememberPath) discoveryPath.clear()
        lastSyncNanos = 0L
        if (orderUi.isInitialized()) orderUi.value.update(null)
        val panel = active.get() ?: return
        UiPerformance.flush(panel, "production")
        RFDebugLog.diagnostic(
            feature = "production_order",
            panel = "production",
            lifecycle = RFDebugLog.lifecycle(panel, "production"),
            "dialog",
            phase = "summary",
            status = "success",
            fields = mapOf("observed" to (lastSignature != null)),
        )
        active.clear()
        lastSignature = null
    }

    /**
     * Drops the exclusion, backoff, cached path and adopted panel, and zeroes the probe timer so
     * that the first update after loading probes at once.
     */
    fun resetForGameLoad() {
        finishExcluded()
        fallbackBackoff.clear()
        close()
        lastProbeNanos = 0L
        lastSignature = null
        lastAmbiguityCount = 0
        lastScanLimit = false
        lastMissSignature = null
        lastRouteSignature = null
    }

    /**
     * True only in ENHANCED mode.
     */
    internal fun shouldProbe(mode: PanelTakeoverMode, ownsOpenPanel: Boolean): Boolean =
        mode == PanelTakeoverMode.ENHANCED

    /**
     * For example, with last=1.00 s, now=1.05 s gives false and now=1.10 s gives true; last=0 is
     * always due.
     */
    internal fun syncDue(now: Long, last: Long): Boolean =
        last == 0L || now - last >= SYNC_INTERVAL_NANOS

    /**
     * Returns the inner panel only if the class matches, the popup is mounted in its parent,
     * exactly one getInnerPanel getter exists, and it returns a panel other than the popup. Any
     * exception yields null.
     */
    private fun purchaseInner(popup: UIPanelAPI): UIPanelAPI? {
        return runCatching {
            if (!isPurchasePopup(popup.javaClass.name)) return null
            val host = getParent(popup)
            if (host == null || !NativePanelTree.isMountedUnder(host, popup)) return null
            val innerGetter = GameAccess.getMethodsMatching(
                popup,
                name = "getInnerPanel",
                numOfParams = 0,
            ).singleOrNull() ?: return null
            (innerGetter.invoke(popup) as? UIPanelAPI)?.takeIf { it !== popup }
        }.getOrNull()
    }

    /**
     * All three must hold: the popup is mounted, its inner panel is unchanged, and the candidate
     * sits under that inner panel.
     */
    internal fun purchaseHostAccepted(
        popupMounted: Boolean,
        innerCurrent: Boolean,
        panelMounted: Boolean,
    ): Boolean = popupMounted && innerCurrent && panelMounted

    /**
     * Needed unless exactly one panel was found by a scan that finished within its limits.
     */
    internal fun needsFallback(candidateCount: Int, incomplete: Boolean): Boolean =
        incomplete || candidateCount != 1

    /**
     * Deduplicates by identity and keeps the first occurrence, with purchase entries first; for
     * example, purchase=[P] and roots=[R,P] give [P,R].
     */
    internal fun fallbackRoots(purchase: List<Any>, roots: List<Any>): List<Any> {
        val seen = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
        return (purchase + roots).filter { seen.add(it) }
    }

    /**
     * Keeps the old panel only when the scan was incomplete, the panel is still mounted, and no
     * other eligible panel competes with it.
     */
    internal fun retainOnIncompleteScan(
        incomplete: Boolean,
        activeMounted: Boolean,
        competingCandidate: Boolean,
    ): Boolean = incomplete && activeMounted && !competingCandidate

    /**
     * Timing is recorded against the first root. Empty roots skip the measurement and return an
     * empty result with nothing visited.
     */
    internal fun discover(
        roots: List<Any>,
        fields: Boolean = true,
        limit: Int = 3_000,
        maxDepth: Int = 12,
        className: (Any) -> String = { it.javaClass.name },
    ): Discovery = roots.firstOrNull()?.let { owner ->
        var result: Discovery? = null
        UiPerformance.measure(
            owner,
            "production",
            UiPerformance.Operation.DISCOVERY_SCAN,
            context = {
                result?.let { mapOf("visited" to it.visited, "limitReached" to if (it.limitReached) 1 else 0) }.orEmpty()
            },
        ) {
            discoverImpl(roots, fields, limit, maxDepth, className).also { result = it }
        }
    } ?: discoverImpl(roots, fields, limit, maxDepth, className)

    /**
     * Breadth-first walk from the roots that counts visited nodes by identity.
     */
    internal fun discoverImpl(
        roots: List<Any>,
        fields: Boolean,
        limit: Int,
        maxDepth: Int,
        className: (Any) -> String,
    ): Discovery {
        val queue = ArrayDeque<Probe>()
        roots.forEach { queue.add(Probe(it, 0)) }
        val seen = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
        val panels = mutableListOf<UIPanelAPI>()
        var capped = false

        // The walk stops once the number of distinct visited nodes reaches the limit.
        while (queue.isNotEmpty() && seen.size < limit) {
            val (node, depth) = queue.removeFirst()
            if (!seen.add(node)) continue
            // A matching panel is collected but not entered, so panels nested inside it are never
            // reported.
            if (node is UIPanelAPI && isProductionPanel(className(node))) {
                panels += node
                continue
            }
            // Tables and boundary panels are pruned entirely, so their contents are neither
            // matched nor expanded.
            if (
                className(node) == "com.fs.starfarer.campaign.ui.UITable" ||
                node is UIPanelAPI && NativePanelTree.discoveryBoundary(node)
            ) continue
            // A node at the depth cap is still matched, but its children are not queued, and the
            // result is flagged as capped.
            if (depth >= maxDepth) {
                capped = true
                continue
            }

            if (node is UIPanelAPI) {
                runCatching { getChildrenCopy(node) }.getOrNull()?.forEach {
                    queue.add(Probe(it, depth + 1))
                }
            }

            // The field walk queues instance fields of game classes only, skipping primitives and
            // java.lang types; a failing read drops that field alone.
            if (fields) {
                val type = node.javaClass.name
                if (!type.startsWith("com.fs.starfarer.")) continue
                runCatching {
                    GameAccess.getFieldsMatching(node, searchSuperclass = true)
                }.getOrDefault(emptyList())
                    .asSequence()
                    .filter { field ->
                        !Modifier.isStatic(field.modifiers) &&
                            !field.type.isPrimitive &&
                            !field.type.name.startsWith("java.lang.")
                    }
                    .forEach { field ->
                        runCatching { field.get(node) }.getOrNull()?.let {
                            queue.add(Probe(it, depth + 1))
                        }
                    }
            }
        }
        // limitReached is true when the depth cap was hit or entries were still queued when the
        // loop ended.
        return Discovery(panels, seen.size, capped || queue.isNotEmpty())
    }

    /**
     * Reads only fields declared on the panel's own class, up to 32 component-typed fields, and
     * reports only those whose value is mounted under the panel.
     */
    private fun ownedUiFields(panel: UIPanelAPI): List<Map<String, Any?>> =
        runCatching { GameAccess.getFieldsMatching(panel, searchSuperclass = false) }
            .getOrDefault(emptyList())
            .asSequence()
            .filter { field ->
                !Modifier.isStatic(field.modifiers) &&
                    UIComponentAPI::class.java.isAssignableFrom(field.type)
            }
            .take(32)
            .mapNotNull { field ->
                runCatching {
                    val value = field.get(panel) as? UIComponentAPI ?: return@runCatching null
                    if (!NativePanelTree.isMountedUnder(panel, value)) return@runCatching null
                    linkedMapOf(
                        "name" to field.name,
                        "type" to value.javaClass.name,
                        "rect" to rect(value),
                    )
                }.getOrNull()
            }
            .toList()

    /**
     * Breadth-first snapshot of at most 64 nodes. Only nodes at depth 0 and 1 are expanded, so
     * entries reach grandchildren at most, with paths such as root/1/0.
     */
    private fun snapshot(panel: UIPanelAPI): List<Map<String, Any?>> {
        val result = mutableListOf<Map<String, Any?>>()
        val queue = ArrayDeque<Triple<UIComponentAPI, String, Int>>()
        queue.add(Triple(panel, "root", 0))
        val seen = Collections.newSetFromMap(IdentityHashMap<UIComponentAPI, Boolean>())

        while (queue.isNotEmpty() && result.size < 64) {
            val (node, path, depth) = queue.removeFirst()
            if (!seen.add(node)) continue
            val children = (node as? UIPanelAPI)?.let {
                runCatching { getChildrenCopy(it) }.getOrDefault(emptyList())
            }.orEmpty()
            result += linkedMapOf(
                "path" to path,
                "type" to node.javaClass.name,
                "rect" to rect(node),
                "childCount" to children.size,
            )
            if (depth < 2) {
                children.forEachIndexed { i, child ->
                    queue.add(Triple(child, "$path/$i", depth + 1))
                }
            }
        }
        return result
    }

    /**
     * Looks only at direct children of the panel whose class is one of the three browser types,
     * and records layout details for each one.
     */
    private fun browserRegions(panel: UIPanelAPI): List<Map<String, Any?>> {
        val browserTypes = setOf(
            "com.fs.starfarer.campaign.command.ShipBlueprintBrowser",
            "com.fs.starfarer.campaign.command.WeaponBlueprintBrowser",
            "com.fs.starfarer.campaign.command.FighterBlueprintBrowser",
        )
        return runCatching { getChildrenCopy(panel) }.getOrDefault(emptyList())
            .filterIsInstance<UIPanelAPI>()
            .filter { it.javaClass.name in browserTypes }
            .map { browser ->
                val children = runCatching { getChildrenCopy(browser) }.getOrDefault(emptyList())
                val table = children.firstOrNull {
                    it.javaClass.name == "com.fs.starfarer.campaign.ui.UITable"
                }
                val tagDisplay = findTagDisplay(browser)

                linkedMapOf(
                    "browser" to browser.javaClass.simpleName,
                    "rect" to rect(browser),
                    "table" to table?.let(::rect),
                    "tagDisplay" to tagDisplay?.let(::rect),
                    "tagGroups" to tagDisplay?.let(::tagGroups).orEmpty(),
                    "rightGap" to table?.let {
                        // For example, a browser at left 100 with width 500 and a table at left
                        // 110 with width 470 gives 600 - 580 = 20.
                        getLeft(browser) + getWidth(browser) -
                            (getLeft(it) + getWidth(it))
                    },
                )
            }
    }

    /**
     * Returns the first panel, in breadth-first order up to depth 4, whose class name equals the
     * constant; otherwise null.
     */
    private fun findTagDisplay(browser: UIPanelAPI): UIPanelAPI? {
        val queue = ArrayDeque<Pair<UIPanelAPI, Int>>()
        queue.add(browser to 0)
        val seen = Collections.newSetFromMap(IdentityHashMap<UIPanelAPI, Boolean>())

        while (queue.isNotEmpty()) {
            val (node, depth) = queue.removeFirst()
            if (!seen.add(node)) continue
            if (node.javaClass.name == "com.fs.starfarer.campaign.command.M") return node
            if (depth >= 4) continue
            runCatching { getChildrenCopy(node) }.getOrNull()
                .orEmpty()
                .filterIsInstance<UIPanelAPI>()
                .forEach { queue.add(it to depth + 1) }
        }
        return null
    }

    /**
     * Reports the first 12 panel children, each with its child count and the rects of its first 8
     * children.
     */
    private fun tagGroups(tags: UIPanelAPI): List<Map<String, Any?>> =
        runCatching { getChildrenCopy(tags) }
            .getOrDefault(emptyList())
            .filterIsInstance<UIPanelAPI>()
            .take(12)
            .mapIndexed { index, group ->
                val buttons = runCatching { getChildrenCopy(group) }
                    .getOrDefault(emptyList())
                mapOf(
                    "index" to index,
                    "type" to group.javaClass.name,
                    "rect" to rect(group),
                    "buttonCount" to buttons.size,
                    "sampleButtons" to buttons.take(8).map(::rect),
                )
            }

    /**
     * Position is given as left and bottom, together with width and height.
     */
    internal fun rect(node: UIComponentAPI): Map<String, Any?> = linkedMapOf(
        "x" to getLeft(node),
        "y" to getBottom(node),
        "w" to getWidth(node),
        "h" to getHeight(node),
    )

    internal data class Discovery(
        val panels: List<UIPanelAPI>,
        val visited: Int,
        val limitReached: Boolean,
    )

    /**
     * Holds the popups found, the interaction dialogs passed through, and whether every bound and
     * check let the probe see the whole tree.
     */
    data class PurchaseProbe(
        val panels: List<UIPanelAPI>,
        val dialogs: List<UIPanelAPI>,
        val complete: Boolean,
    )
    private data class Probe(val value: Any, val depth: Int)

    fun isProductionPanel(className: String): Boolean =
        className == PANEL_CLASS
    private const val PURCHASE_POPUP_CLASS = "com.fs.starfarer.campaign.command.O00O"
    internal fun isPurchasePopup(className: String): Boolean = className == PURCHASE_POPUP_CLASS

    /**
     * Searches upward and downward from each root for popups that are direct children, descending
     * only through interaction dialogs.
     */
    internal fun purchasePopups(
        roots: List<Any>,
        className: (Any) -> String = { it.javaClass.name },
    ): PurchaseProbe {
        var complete = true
        val result = Collections.newSetFromMap(IdentityHashMap<UIPanelAPI, Boolean>())
        val dialogs = Collections.newSetFromMap(IdentityHashMap<UIPanelAPI, Boolean>())
        val seen = Collections.newSetFromMap(IdentityHashMap<UIPanelAPI, Boolean>())
        // A panel is skipped if seen before. Reaching 64 seen panels, depth 8, an unreadable child
        // list, or more than 64 children marks the probe incomplete.
        fun visit(current: UIPanelAPI, depth: Int) {
            if (current in seen) return
            if (seen.size >= 64) {
                complete = false
                return
            }
            seen.add(current)
            if (depth >= 8) {
                complete = false
                return
            }
            val children = runCatching { getChildrenCopy(current) }.getOrNull()
            if (children == null || children.size > 64) complete = false
            children.orEmpty().take(64).filterIsInstance<UIPanelAPI>()
                .forEach { child ->
                    val direct = try {
                        // Only children that the parent confirms as direct children are used; a
                        // check that throws counts as no and marks the probe incomplete.
                        NativePanelTree.isDirectChild(current, child)
                    } catch (_: Throwable) {
                        complete = false
                        false
                    }
                    if (direct) {
                        // Popups are collected but not entered, while interaction dialogs are both
                        // collected and searched.
                        if (isPurchasePopup(className(child))) result += child
                        else if (child is InteractionDialogAPI) {
                            dialogs += child
                            visit(child, depth + 1)
                        }
                    }
                }
        }
        // Climbs at most 8 ancestors, and only while the parent confirms it holds the current host
        // as a direct child.
        roots.filterIsInstance<UIPanelAPI>().forEach { root ->
            var host: UIPanelAPI? = root
            val seenHosts = Collections.newSetFromMap(IdentityHashMap<UIPanelAPI, Boolean>())
            repeat(8) {
                val currentHost = host ?: return@repeat
                // Revisiting a host means a cycle, which ends the climb without marking the probe
                // incomplete.
                if (!seenHosts.add(currentHost)) {
                    host = null
                    return@repeat
                }
                visit(currentHost, 0)
                host = runCatching { getParent(currentHost) }.getOrNull()?.takeIf {
                    runCatching { NativePanelTree.isDirectChild(it, currentHost) }
                        .onFailure { complete = false }
                        .getOrDefault(false)
                }
            }
            // A host left after 8 steps means the top of the tree was never reached.
            if (host != null) complete = false
        }
        return PurchaseProbe(result.toList(), dialogs.toList(), complete)
    }

    /**
     * Returns the current tab only when exactly one zero-argument getCurrentTab exists and calling
     * it succeeds; otherwise null.
     */
    private fun currentTab(value: Any?): Any? = value?.let {
        GameAccess.getMethodsMatching(it, name = "getCurrentTab", numOfParams = 0)
            ?.singleOrNull()
            ?.let { getter -> runCatching { getter.invoke(it) }.getOrNull() }
    }
}
