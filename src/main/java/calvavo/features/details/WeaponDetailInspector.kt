/*
 * Attaches a weapon-detail overlay to the native weapon picker and builds a detail page for
 * whatever weapon the pointer is over. `contribute` pairs picker rows and mounted-weapon
 * components with their specs and snapshots the information map. It then registers an inner port
 * whose content hosts an `InspectorPlugin` panel. When the overlay acquires a target, `rebuild`
 * renders the extracted detail, a comparison against the mounted weapon, and a title button.
 * Presses of that button are queued and drained in `advance` as target-test requests. Every input
 * path checks that the page content still qualifies, and `cancelInput` and page replacement both
 * empty the queue.
 */
package calvavo.features.details

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.combat.WeaponAPI
import com.fs.starfarer.api.loading.WeaponSpecAPI
import com.fs.starfarer.api.ui.ButtonAPI
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import java.util.ArrayDeque
import java.util.Collections
import java.util.IdentityHashMap
import java.util.LinkedHashMap
import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.features.picker.NativePicker
import calvavo.features.picker.PickerPageAssembly
import calvavo.features.targettest.TargetTestRefit
import calvavo.game.ui.NativeControls
import calvavo.game.ui.NativePresentationOwner
import calvavo.game.ui.contains
import calvavo.game.ui.height
import calvavo.game.ui.width
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.ui.input.CancellableUiInput
import calvavo.ui.input.CtrlState
import calvavo.ui.input.DetailActivationMode
import calvavo.ui.style.UiPalette

object WeaponDetailInspector {
    internal fun contribute(
        page: PickerPageAssembly,
        frame: NativePicker.Frame,
        bounds: LayoutRect,
        mountedSpec: WeaponSpecAPI?,
        installed: WeaponAPI?,
        sidebarSurface: () -> NativePresentationOwner?,
        information: Map<String, WeaponInformationSnapshot> = emptyMap(),
    ) {
        // A disabled mode returns before any port, panel or diagnostic is created.
        val mode = RefitSettings.weaponDetailMode
        if (mode == DetailActivationMode.DISABLED) return

        // Entries whose component is not a `UIComponentAPI`, or whose spec is null, are dropped
        // rather than paired.
        val targets =
            NativePicker.entries(frame.list, WeaponSpecAPI::class.java)
                .mapNotNull { entry -> (entry.component as? UIComponentAPI)?.let { it to (entry.spec ?: return@mapNotNull null) } }
                .toMutableList()
        // Mounted components are appended after the list entries, so when the identity filter
        // below meets a component twice, the list entry's spec is the one kept.
        mountedSpec?.let { spec ->
            NativePicker.mountedWeaponComponents(frame, spec).forEach { component ->
                targets += component to spec
            }
        }
        // With nothing to hover there is no port at all; the only trace is an optional diagnostic.
        if (targets.isEmpty()) {
            if (RefitSettings.dumpUiDiagnostics) {
                RFDebugLog.diagnostic(
                    "picker_details",
                    "weapon",
                    RFDebugLog.lifecycle(frame.dialog, "weapon"),
                    "details",
                    "attach",
                    "skipped",
                    "detail_targets_empty",
                    emptyMap(),
                )
            }
            return
        }

        // Components are deduplicated by identity, keeping the first spec seen for each.
        val seen = Collections.newSetFromMap(IdentityHashMap<UIComponentAPI, Boolean>())
        // The filter relies on `seen.add` returning false for repeats, and it keeps the original
        // order of `targets`.
        val distinctTargets =
            targets.filter { (component, _) ->
                seen.add(component)
            }

        // Each snapshot is rebuilt with fresh sets and lists from `toSet` and `toList`. The
        // overlay and the content inputs therefore hold their own collections, and later changes
        // to the caller's collections do not reach them.
        val detailInformation =
            information.mapValues { (_, snapshot) ->
                snapshot.copy(
                    mechanisms = snapshot.mechanisms.toSet(),
                    upgrade =
                        snapshot.upgrade.copy(
                            improvements = snapshot.upgrade.improvements.toList(),
                            regressions = snapshot.upgrade.regressions.toList(),
                            missing = snapshot.upgrade.missing.toList(),
                            costs = snapshot.upgrade.costs.toList(),
                            unknownCosts = snapshot.upgrade.unknownCosts.toList(),
                            inapplicable = snapshot.upgrade.inapplicable.toList(),
                            analysisChanges = snapshot.upgrade.analysisChanges.toList(),
                            contextChanges = snapshot.upgrade.contextChanges.toList(),
                        ),
                )
            }
        // The first list holds the frame panels, every distinct component and spec, and the
        // mounted and installed objects. The second holds the mode, header height, information
        // snapshot and size that the port content is built from.
        val contentInputs =
            PickerPageAssembly.ContentInputs(
                listOf(frame.inner, frame.list) +
                    distinctTargets.flatMap { (component, spec) -> listOf(component, spec) } +
                    listOfNotNull(mountedSpec, installed),
                listOf(mode, frame.headerHeight, detailInformation, bounds.width, bounds.height),
            )
        // The same port key string appears in the mount diagnostic below.
        page.innerPort("picker.weapon.details", frame.inner, bounds, contentInputs) {
            val content = this
            val qualified = content::acceptsInput
            val overlay =
                InspectorPlugin(
                    frame,
                    distinctTargets,
                    mountedSpec,
                    installed,
                    sidebarSurface,
                    bounds.width,
                    bounds.height,
                    mode,
                    detailInformation,
                    qualified,
                    content::isContentActive,
                )
            // The overlay is given its panel before `prepareFragment` runs and before anything can
            // route input to it.
            val panel = Global.getSettings().createCustom(bounds.width, bounds.height, overlay)
            overlay.panel = panel
            // When the port content is torn down, the overlay's input is cancelled through this
            // deferred cleanup.
            content.deferCleanup("detail-shell-input") { overlay.cancelInput() }
            // The panel fills the port surface from its top-left corner at the given bounds.
            content.surface.addComponent(panel).inTL(0f, 0f)
            overlay.prepareFragment(content).also {
                if (RefitSettings.dumpUiDiagnostics) {
                    RFDebugLog.diagnostic(
                        "picker_details",
                        "weapon",
                        RFDebugLog.lifecycle(frame.dialog, "weapon"),
                        "details",
                        "mount",
                        "success",
                        fields =
                            mapOf(
                                "assembly" to "shared-ui-tree",
                                "portKey" to "picker.weapon.details",
                                "mode" to mode.name,
                                "width" to bounds.width,
                                "height" to bounds.height,
                                "inputOwner" to "page-port",
                                "qualified" to qualified(),
                                "innerAssembly" to "page-fragment",
                                "nativeDriver" to false,
                                "closeInputOwner" to "parent-lease",
                                "resumeAltPolicy" to "current-revision",
                                "closeSlot" to (mode == DetailActivationMode.TOGGLE_ALT),
                            ),
                    )
                }
            }
        }
    }

    /**
     * Carries the deduplicated targets, mounted spec, installed weapon and information snapshot.
     * The base overlay receives the layout, mode and the two content-state callbacks.
     */
    internal class InspectorPlugin(
        val frame: NativePicker.Frame,
        private val targets: List<Pair<UIComponentAPI, WeaponSpecAPI>>,
        private val mountedSpec: WeaponSpecAPI?,
        private val installed: WeaponAPI?,
        sidebarSurface: () -> NativePresentationOwner?,
        width: Float,
        height: Float,
        mode: DetailActivationMode,
        private val information: Map<String, WeaponInformationSnapshot>,
        canInteract: () -> Boolean,
        contentActive: () -> Boolean,
    ) : PickerDetailOverlay(frame, "weapon", sidebarSurface, width, height, mode, canInteract, contentActive) {
        /**
         * Among targets under the pointer, the one with the smallest area wins. For example, a
         * 300×40 row (12000) loses to a 100×40 component (4000) inside it. Non-finite mouse
         * coordinates skip component hit-testing entirely. In that case only the mounted-header
         * check remains, and a miss returns through `targetMiss`.
         */
        override fun acquireTarget(): Boolean {
            val componentTarget =
                if (CtrlState.mouseX.isFinite() && CtrlState.mouseY.isFinite()) {
                    targets
                        .asSequence()
                        .filter { (component, _) -> component.contains(CtrlState.mouseX, CtrlState.mouseY) }
                        .minByOrNull { (component, _) -> component.width * component.height }
                } else {
                    null
                }
            val target: Pair<UIComponentAPI?, WeaponSpecAPI> =
                componentTarget
                    ?: mountedSpec?.takeIf { NativePicker.containsMountedHeader(frame, CtrlState.mouseX, CtrlState.mouseY) }
                        ?.let { null to it }
                    ?: return targetMiss("detail_target_missed")
            // When the claim is refused the page is left as it was and false is returned.
            if (!claimTarget()) return false
            rebuild(target.second)
            return true
        }

        /**
         * Builds the whole page inside `preparePage`: a panel whose plugin owns the START button,
         * the extracted detail, the comparison, and the switch to the new page.
         */
        private fun rebuild(spec: WeaponSpecAPI) {
            preparePage {
                val host = contentHost()
                val pageWidth = host.width
                val pageHeight = host.height
                // `queuedActions` holds each action at most once. `actionButtons` maps each action
                // to the button created for it below.
                val queuedActions = ArrayDeque<TargetAction>()
                val actionButtons = LinkedHashMap<TargetAction, ButtonAPI>()
                // This stays null until `createPage` returns, and both gates below treat a null
                // panel as not current.
                var pagePanel: CustomPanelAPI? = null
                val plugin =
                    object : BaseCustomUIPanelPlugin(), CancellableUiInput {
                        private var revoked = false

                        // Content counts as current only while input has not been revoked and the
                        // page panel still qualifies.
                        private fun currentContent(): Boolean = !revoked && pagePanel?.let { contentQualified(it) } == true

                        // Input can still be live while the content no longer qualifies; the two
                        // callers treat that case differently.
                        private fun currentInput(): Boolean = !revoked && pagePanel?.let { contentInputActive(it) } == true

                        // Revocation is permanent for this page plugin: both gates return false
                        // from then on.
                        override fun cancelInput() {
                            revoked = true
                            discardActions(queuedActions, actionButtons)
                        }

                        // If the content is not current but input is live, only the pressed button
                        // is unchecked and the queue is kept. If input is gone too, the whole
                        // queue is cleared. Otherwise an enabled button's action is queued once.
                        override fun buttonPressed(buttonId: Any?) {
                            val action = buttonId as? TargetAction ?: return
                            if (!currentContent()) {
                                if (!currentInput()) discardActions(queuedActions, actionButtons)
                                else actionButtons[action]?.let { if (it.isChecked) it.isChecked = false }
                                return
                            }
                            actionButtons[action]?.takeIf { it.isEnabled }?.let { if (!queuedActions.contains(action)) queuedActions.add(action) }
                        }

                        // Checked buttons are turned into queued actions and then unchecked every
                        // frame, so a checkable button acts as a single press.
                        override fun advance(amount: Float) {
                            if (!currentContent()) {
                                if (!currentInput()) discardActions(queuedActions, actionButtons)
                                return
                            }
                            actionButtons.forEach { (action, button) ->
                                if (button.isEnabled && button.isChecked && !queuedActions.contains(action)) queuedActions.add(action)
                                if (button.isChecked) button.isChecked = false
                            }
                            // Each drained entry rechecks `currentContent`, so entries left when
                            // the content stops qualifying are removed without a request.
                            while (queuedActions.isNotEmpty()) {
                                queuedActions.removeFirst()
                                // The request always uses the spec captured by this `rebuild`,
                                // whatever action was queued.
                                if (currentContent()) TargetTestRefit.requestPicker(frame.dialog, spec.weaponId)
                            }
                        }
                    }
                val panel = createPage(plugin).also { pagePanel = it }
                val content = NativeControls.detailScrollContent(panel, pageWidth, pageHeight)
                val pageContent = content.element
                // The installed weapon feeds the extractor only when its spec id equals the
                // target's. An exception while reading it counts as a mismatch.
                val sourceInstalled = installed?.takeIf { runCatching { it.spec?.weaponId == spec.weaponId }.getOrDefault(false) }
                val detail = WeaponDetailExtractor.extract(spec, sourceInstalled)
                if (RefitSettings.dumpUiDiagnostics) {
                    RFDebugLog.event(
                        "alt_details",
                        "theme_applied",
                        linkedMapOf("panel" to "weapon") + UiPalette.detailDiagnosticFields(),
                    )
                }
                val contentWidth = content.contentWidth
                // The title button is enabled only when the picker is available and this weapon is
                // supported as a pair.
                val pickerEnabled = TargetTestRefit.pickerAvailable(frame.dialog)
                val supported = TargetTestRefit.pairSupported(frame.dialog, spec.weaponId)
                // The single-entry label is used when nothing is mounted or the mounted weapon is
                // this same weapon.
                val singleCheck = mountedSpec == null || mountedSpec.weaponId == spec.weaponId
                actionButtons[TargetAction.START] =
                    NativeControls.detailTitleAction(
                        pageContent,
                        detail.title,
                        contentWidth,
                        I18n.text(if (singleCheck) "targetTest.refit.singleEntry" else "targetTest.refit.entry"),
                        TargetAction.START,
                        pickerEnabled && supported,
                        plugin::buttonPressed,
                    )
                // This local lookup, keyed by the extracted id, shadows the `information` map
                // field for the rest of the page.
                val information = information[detail.weaponId]
                // The mounted weapon is a comparison reference only when it differs from the
                // target. If extraction throws, the comparison gets null instead.
                val installedComparison =
                    runCatching {
                        mountedSpec
                            ?.takeIf { it.weaponId != detail.weaponId }
                            ?.let { WeaponDetailExtractor.extract(it) }
                    }.getOrNull()
                val comparison = WeaponDetailComparison.compare(detail, installedComparison)
                WeaponDetailView.render(
                    pageContent,
                    detail,
                    contentWidth,
                    information,
                    comparison,
                    false,
                )
                NativeControls.attach(panel, content)
                // A blank id throws before `replacePage`, so a page without an id is never
                // installed.
                if (detail.weaponId.isBlank()) error("detail_target_id_unavailable")
                // When this page is later replaced, its queued actions are dropped and its button
                // is unchecked.
                replacePage(panel) {
                    discardActions(queuedActions, actionButtons)
                }
                if (RefitSettings.dumpUiDiagnostics) {
                    // Upgrade evidence counts only when the snapshot names a reference other than
                    // the target. Otherwise the marker falls back to an `OUTSIDE_SIMILAR` result.
                    val evidence =
                        information?.takeIf {
                            it.referenceId != null && it.referenceId != detail.weaponId
                        }
                    val upgrade = evidence?.upgrade ?: WeaponUpgradeRules.Result(WeaponUpgradeRules.Status.OUTSIDE_SIMILAR)
                    // Mechanisms are the union of those extracted from the spec and those in the
                    // snapshot.
                    val mechanisms = detail.mechanisms + (information?.mechanisms ?: emptySet())
                    RFDebugLog.diagnostic(
                        "weapon_information",
                        "weapon",
                        RFDebugLog.lifecycle(frame.dialog, "weapon"),
                        "details",
                        "acquire",
                        "success",
                        fields =
                            mapOf(
                                "targetId" to detail.weaponId,
                                "referenceId" to information?.referenceId,
                                "reusedResult" to (information != null),
                                "status" to information?.upgrade?.status?.name,
                                "mode" to information?.upgrade?.mode?.name,
                                "presentation" to "native_structured_sections",
                                "inputOwner" to "current-detail-body",
                                "contentStyle" to "native_property_groups",
                                "comparisonGrouping" to "benefits_drawbacks",
                                "aiLayout" to "wrapping_label_description",
                                "annotationLayout" to "shared_columns_compact_classification",
                                "installedTableLayout" to "measured_columns_or_wrapping",
                                "installedPropertyLayout" to "semantic_grouped_tables",
                                "analysisAvailable" to information?.upgrade?.analysisAvailable,
                                "analysisChangeCount" to information?.upgrade?.analysisChanges?.size,
                                "missileAnalysis" to information?.upgrade?.missileAnalysis,
                                "contextChangeCount" to information?.upgrade?.contextChanges?.size,
                                "comparisonTables" to comparison?.let { WeaponDetailView.comparisonGroups(it).size },
                                "projectileBehaviorRows" to
                                    detail.sections.filter { it.titleKey == "details.projectile" }.sumOf { it.rows.size },
                                "marker" to WeaponInformationContent.marker(upgrade, mechanisms),
                                "advantageDirections" to
                                    evidence?.upgrade
                                        ?.let(WeaponUpgradeRules::advantageDirections)
                                        ?.map { it.name }
                                        .orEmpty(),
                                "mechanismCount" to mechanisms.size,
                                "inapplicableMetrics" to
                                    evidence?.upgrade
                                        ?.inapplicable
                                        ?.map { it.name }
                                        .orEmpty(),
                                "comparisonReferenceId" to comparison?.reference?.weaponId,
                                "comparisonRows" to comparison?.rows?.size,
                                "comparisonDeltas" to comparison?.rows?.count { it.change.changeValue != null },
                                "baseSpecificationsOnly" to true,
                                "changesSorting" to false,
                            ),
                    )
                }
            }
        }
    }

    /**
     * Only one action exists, and the title button is bound to it.
     */
    internal enum class TargetAction { START }

    /**
     * Empties the queue and unchecks every button, so a checked state cannot be turned into a
     * request later.
     */
    private fun discardActions(
        actions: ArrayDeque<TargetAction>,
        buttons: Map<TargetAction, ButtonAPI>,
    ) {
        actions.clear()
        buttons.values.forEach { if (it.isChecked) it.isChecked = false }
    }
}
