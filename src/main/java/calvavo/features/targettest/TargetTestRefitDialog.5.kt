/*
 * Shows the results of a target-test comparison in a dialog panel, built as a shared UI tree that
 * is mounted once and updated in place on later builds. Each build describes the tree from the
 * plan and the current report page, then mounts it into a reused custom panel or updates it. The
 * "report" binding renders the report into native controls. Each report page keeps its own scroll
 * offset, and a layout snapshot is sent to `observe` after every successful build. If a build
 * fails, the panel goes back to its previous size.
 */
package calvavo.features.targettest

import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin
import com.fs.starfarer.api.ui.CustomPanelAPI
import com.fs.starfarer.api.ui.UIComponentAPI
import calvavo.api.ui.UiBudget
import calvavo.api.ui.UiContentLease
import calvavo.api.ui.UiContentPreparation
import calvavo.api.ui.UiExternalContent
import calvavo.api.ui.UiInputAdmission
import calvavo.api.ui.UiTreeAction
import calvavo.api.ui.UiTreeBindings
import calvavo.api.ui.UiTreeDriveMode
import calvavo.api.ui.UiTreeHandle
import calvavo.api.ui.UiTreeMountException
import calvavo.api.ui.UiTreeOwner
import calvavo.api.ui.UiTreeUpdate
import calvavo.api.ui.UiTrees
import calvavo.api.ui.UiUpdateStatus
import calvavo.game.ui.NativeControls
import calvavo.game.ui.getParent
import calvavo.geometry.LayoutRect
import calvavo.localization.I18n
import calvavo.ui.dialogs.SelectionDialogs
import calvavo.ui.layout.DialogLayout
import calvavo.ui.layout.GameWindowLayout
import calvavo.ui.layout.ResponsiveMetrics
import calvavo.ui.style.Typography
import calvavo.ui.style.UiPalette

class TargetTestRefitDialog(
    private val draft: TargetTestComparison,
    private val result: TargetTestComparisonResult? = null,
    private val error: String? = null,
    private val canRepeat: Boolean = false,
    private val inputSurface: UIComponentAPI? = null,
    private val observe: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {

    enum class Action { START, CLOSE, REPEAT, SETUP }
    enum class ReportCommand { OVERVIEW, ANALYSIS, DETAILS }
    // Report page currently shown; it is passed into both the tree description and the report
    // renderer.
    private var reportPage = ReportCommand.OVERVIEW
    // Saved scroll offset of the "results" region for each report page, starting at 0 for every
    // page.
    private val pageOffsets = ReportCommand.values().associateWith { 0f }.toMutableMap()
    // Page whose scroll offset the mounted tree holds now, so the offset is saved under that page
    // before `reportPage` takes over.
    private var scrollPage = reportPage
    // Null until the first successful mount; later builds update this tree instead of mounting
    // again.
    private var resultTree: UiTreeHandle? = null
    private val selectors = SelectionDialogs()
    private var panel: CustomPanelAPI? = null
    // Card geometry appended by the report renderer, cleared at the start of each report
    // preparation.
    private val reportGeometry = mutableListOf<Map<String, Any?>>()
    // Read by the tree owner's `isContentActive`, so the tree counts as inactive once this is set.
    private var closed = false
    private var resultContentWidth = 0f
    // Status text that wins over `error` in the description.
    private var notice: String? = null

    /*
     * Builds the result screen as a shared UI tree, or updates the existing one,
     * and then records the layout and the observed values.
     */
    private fun buildResult(width: Float, height: Float) {
        val outcome = checkNotNull(result)
        val metrics = ResponsiveMetrics.forScreen(width, height)
        val preResultFrame = DialogLayout.frame(width, height, metrics)
        // Saves the offset under the old page before anything changes. Example: scrolled to 120 on
        // OVERVIEW, then switching to DETAILS stores 120 for OVERVIEW, and DETAILS later restores
        // its own value, 0 at first.
        resultTree?.scrollOffset("results")?.toFloat()?.let { pageOffsets[scrollPage] = it }
        val plan = outcome.plan
        val a = plan.samples.first().weaponId
        val b = plan.samples.getOrNull(1)?.weaponId
        // Revision is one past the mounted tree's revision, or 0 before the first mount. The
        // summary key is singleSummary for one sample, pair when the first sample uses the
        // target-platform variant, and legacyPair otherwise. The status line prefers `notice`,
        // then the formatted `error`.
        val description = TargetTestResultView.description(resultTree?.revision()?.plus(1L) ?: 0L, metrics,
            I18n.text(if (plan.single) "targetTest.refit.singleResults" else "targetTest.refit.resultsTitle"),
            I18n.text(
                if (plan.single) "targetTest.refit.singleSummary" else if (plan.samples.first().variantId == "calvavo_target_platform") "targetTest.refit.pair" else "targetTest.refit.legacyPair",
                "a" to weaponName(a), "b" to weaponName(b)
            ) + if (plan.settings.playerControl) " · ${I18n.text("targetTest.player.mode")}" else "",
            notice ?: error?.let { I18n.text("targetTest.refit.failure", "reason" to it) }.orEmpty(), reportPage, plan.profile.airDefense, canRepeat
        )
        val availableBudget = UiBudget(0f, 0f, preResultFrame.width, preResultFrame.height)
        // Created only once. Its background plugin reads `panel` on every render, so nothing is
        // drawn until the panel is stored after a successful build.
        val targetPanel = panel ?: Global.getSettings().createCustom(preResultFrame.width, preResultFrame.height,
            object : BaseCustomUIPanelPlugin() {
                override fun renderBelow(alphaMult: Float) {
                    val current = panel?.position ?: return
                    val window = GameWindowLayout.resolve(Global.getSettings())
                    drawBackground(window.width, window.height, current.x, current.y, current.width, current.height, alphaMult)
                }
            }
        )
        // The size before resizing is kept so the catch block can roll it back.
        val oldWidth = targetPanel.position.width
        val oldHeight = targetPanel.position.height
        if (oldWidth != preResultFrame.width || oldHeight != preResultFrame.height) targetPanel.position.setSize(preResultFrame.width, preResultFrame.height)
        try {
            val tree = resultTree
            if (tree == null) {
                val owner = object : UiTreeOwner {
                    override fun isContentActive() = !closed
                    // Tree input is blocked while a selection dialog or a native number entry is
                    // open.
                    override fun inputAdmission() = if (selectors.isOpen || getNativeNumberOpen()) UiInputAdmission.BLOCKED else UiInputAdmission.ALLOWED
                    // Ids other than repeat, close and setup must be "page-" plus a page name; for
                    // example "page-details" becomes DETAILS. Any other id makes `valueOf` throw.
                    override fun action(value: UiTreeAction) = enqueue(when (value.actionId) { "repeat" -> Action.REPEAT; "close" -> Action.CLOSE; "setup" -> Action.SETUP; else -> ReportCommand.valueOf(value.actionId.removePrefix("page-").uppercase()) })
                }
                resultTree = try { UiTrees.mount(targetPanel, availableBudget, description, owner, UiTreeDriveMode.NATIVE, UiTreeBindings(mapOf(
                    "report" to object : UiExternalContent {
                        override fun measure(width: Float, contentRevision: Long): Float = super.measure(width, contentRevision)

                        override fun prepare(context: UiContentPreparation): UiContentLease {
                            // Clearing first means the geometry holds only the cards from this
                            // rendering pass.
                            reportGeometry.clear()
                            val prepared = NativeControls.prepareElement(context.surface, context.budget.width, context.budget.height)
                            reportRenderer().renderResult(prepared.element, context.budget.width, outcome)
                            // The height is read after rendering, because the element only grows
                            // while the renderer adds to it.
                            val contentHeight = prepared.element.heightSoFar
                            prepared.mount(context.surface, 0f, 0f)
                            // Recorded for the `reportColumns` and `reportContentWidth`
                            // observations.
                            resultContentWidth = context.budget.width
                            return TargetTestResultLease(contentHeight)
                        }
                    }
                ))) } catch (failure: UiTreeMountException) {
                    // Stores the handle carried by the exception before rethrowing, so the outer
                    // catch still restores the panel size.
                    resultTree = failure.cleanup
                    throw failure
                }
            } else {
                val oldBounds = checkNotNull(tree.bounds("result-page"))
                // If the page bounds already match the budget, no region is rebuilt. Otherwise,
                // for example after the frame grows from 800 to 900 wide, the results, navigation
                // and footer subtrees are replaced.
                val replacements = if (oldBounds.width == availableBudget.width && oldBounds.height == availableBudget.height) emptySet() else setOf("results", "navigation", "footer")
                // The update is made against the current revision and must come back APPLIED; any
                // other status throws.
                check(tree.update(tree.revision(), UiTreeUpdate(description, TargetTestResultView.keys, replacements), availableBudget) == UiUpdateStatus.APPLIED) { "target_result_tree_update_failed" }
            }
            val mounted = checkNotNull(resultTree)
            // Restores the saved offset for the page now shown, but only when a scrollable results
            // region exists.
            check(mounted.scrollOffset("results") == null || mounted.restoreScrollOffset(mounted.revision(), "results", pageOffsets[reportPage] ?: 0f) == UiUpdateStatus.APPLIED)
            scrollPage = reportPage
            // Positioned and stored only after the mount or update succeeded, so a failed first
            // build leaves `panel` null.
            targetPanel.position.setLocation(preResultFrame.x, preResultFrame.y)
            panel = targetPanel
            // Collects root-relative bounds for every result cell; a missing cell fails the check.
            val cells = TargetTestResultView.cells.associateWith { key ->
                val bounds = checkNotNull(mounted.boundsInRoot(key))
                LayoutRect(bounds.x, bounds.y, bounds.width, bounds.height)
            }
            // Sends a diagnostic snapshot of plan settings, frame, cells, fonts, colors and card
            // geometry once the tree is in place.
            observe("refit-result-panel", mapOf(
                "a" to a, "b" to b, "single" to plan.single, "roundCount" to plan.samples.size,
                "ready" to draft.ready, "frame" to preResultFrame, "cells" to cells,
                "reportColumns" to TargetTestReportGrid.columns(resultContentWidth),
                "reportFonts" to mapOf("heading" to Typography.font("reportHeading"), "hero" to Typography.font("reportHero"), "body" to Typography.font("body")),
                "reportColors" to UiPalette.reportDiagnosticFields(), "reportCards" to reportGeometry.toList(), "reportContentWidth" to resultContentWidth, "reportPage" to reportPage.name,
                "reportStyle" to "sectioned-report", "assembly" to "shared-ui-tree", "treeRevision" to mounted.revision(),
                "inputSurface" to inputSurface?.javaClass?.name, "inputParent" to inputSurface?.getParent()?.javaClass?.name,
                "screenWidth" to width, "screenHeight" to height,
                "shipShield" to plan.settings.shipShield, "armor" to plan.settings.armor, "shieldEfficiency" to plan.settings.shieldEfficiency,
                "flybySpeed" to plan.settings.flybySpeed, "originalMount" to plan.settings.originalMount,
                "attackAngle" to plan.attackAngle.name, "profile" to plan.profile.name,
                "targetMode" to plan.target.name, "airValidity" to outcome.rounds.map { TargetTestReportPresentation.airFields(it.air) },
                "distance" to plan.distance, "firingSeconds" to plan.samples.first().firingSeconds
            ))
        } catch (failure: Throwable) {
            // Any failure reverts the panel to the size it had before this build, then rethrows.
            if (targetPanel.position.width != oldWidth || targetPanel.position.height != oldHeight) targetPanel.position.setSize(oldWidth, oldHeight)
            throw failure
        }
    }
    // A new renderer is made for each preparation with the current page, and it shares
    // `reportGeometry` so the recorded cards end up in the snapshot.
    private fun reportRenderer() = TargetTestReportRenderer(draft, result, reportPage, showNotes, reportGeometry, observe)
}
