/*
 * Tracks whether the campaign refit tab is open, drives the refit UI loop on each frame while it
 * is, and undoes the workspace changes when refit is left. Tab-open callbacks set
 * insideRefitScreen. advance then rechecks the live core tab and clears the flag if another tab is
 * showing. While refit is active, advance passes RefitLoop a callback that records the current
 * workspace root. The root's hull-mod and workspace changes are released when a different root
 * arrives or refit ends. Optional diagnostics log lifecycle snapshots and skip any snapshot
 * identical to the previous one.
 */
package calvavo

import com.fs.starfarer.api.EveryFrameScript
import com.fs.starfarer.api.GameState
import com.fs.starfarer.api.Global
import com.fs.starfarer.api.campaign.CoreUITabId
import com.fs.starfarer.api.campaign.listeners.CoreUITabListener
import com.fs.starfarer.api.ui.UIPanelAPI

import java.lang.ref.WeakReference

import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.features.hullmod.HullModUI
import calvavo.features.picker.RefitWorkspaceUI
import calvavo.features.targettest.TargetTestRefit
import calvavo.ui.input.CtrlState

internal class CampaignRefitObserver : EveryFrameScript, CoreUITabListener {
  private var insideRefitScreen = false
  /**
   * Held weakly, so a null from get() simply means there is no panel left to release.
   */
  private var workspaceRoot: WeakReference<UIPanelAPI>? = null
  private var diagnosticSignature: String? = null

  override fun isDone() = false
  override fun runWhilePaused() = true

  override fun reportAboutToOpenCoreTab(id: CoreUITabId?, param: Any?) {
    insideRefitScreen = id == CoreUITabId.REFIT
    observeLifecycle(
      stage = "about_to_open",
      coreTab = id,
      dialog = null,
      savedOptionCount = null,
      paused = null,
      gateReason = if (insideRefitScreen) null else "non_refit_tab"
    )
    if (!insideRefitScreen) leaveRefit()
  }

  override fun advance(amount: Float) {
    if (Global.getCurrentState() != GameState.CAMPAIGN) return
    // This runs before the refit gate, so it happens on every campaign frame, even outside refit.
    TargetTestRefit.reconcileSession()

    if (!insideRefitScreen) {
      // Cleanup runs only while a root is still held, so repeated non-refit frames do no work.
      if (workspaceRoot != null) leaveRefit()
      return
    }

    val campaignUi = runCatching { Global.getSector()?.campaignUI }.getOrNull() ?: return
    if (RefitSettings.dumpUiDiagnostics) {
      val dialog = runCatching { campaignUi.currentInteractionDialog }.getOrNull()
      val savedOptionCount = runCatching { dialog?.optionPanel?.savedOptionList?.size ?: 0 }.getOrNull()
      observeLifecycle(
        stage = "advance",
        coreTab = campaignUi.currentCoreTab,
        dialog = dialog,
        savedOptionCount = savedOptionCount,
        paused = runCatching { Global.getSector()?.isPaused }.getOrNull(),
        gateReason = CampaignRefitLifecycle.inactiveReason(campaignUi.currentCoreTab)
      )
    }

    if (!CampaignRefitLifecycle.isActive(campaignUi.currentCoreTab)) {
      insideRefitScreen = false
      leaveRefit()
      return
    }

    RefitLoop.tick(true, ::retainWorkspace)
  }

  private fun retainWorkspace(root: UIPanelAPI) {
    val previous = workspaceRoot?.get()
    // If the panel is the same as before, it is kept, so its modifications are not undone on every
    // tick.
    if (previous === root) return
    if (previous != null) releaseWorkspace(previous)
    workspaceRoot = WeakReference(root)
  }

  private fun leaveRefit() {
    // Modifiers are reset before the state check, so they clear even when the root and its
    // reference are left in place outside the campaign state.
    CtrlState.resetModifiers()
    if (Global.getCurrentState() != GameState.CAMPAIGN) return
    val root = workspaceRoot?.get()
    workspaceRoot = null
    if (root != null) releaseWorkspace(root)
  }

  private fun releaseWorkspace(root: UIPanelAPI) {
    // Each cleanup runs in its own runCatching, so a failure in the hull-mod step still lets the
    // workspace step run.
    listOf<() -> Unit>(
      { HullModUI.modify(root, false) },
      { RefitWorkspaceUI.update(root, false) }
    ).forEach { cleanup ->
      runCatching(cleanup).onFailure { error ->
        RFDebugLog.error("Campaign workspace cleanup failed", error)
      }
    }
  }

  private fun observeLifecycle(
    stage: String,
    coreTab: CoreUITabId?,
    dialog: Any?,
    savedOptionCount: Int?,
    paused: Boolean?,
    gateReason: String?
  ) {
    // Clearing the signature makes the first snapshot after diagnostics are re-enabled always log.
    if (!RefitSettings.dumpUiDiagnostics) {
      diagnosticSignature = null
      return
    }
    runCatching {
      val signature = buildString {
        append(stage).append('|')
        append(coreTab).append('|')
        append(dialog?.javaClass?.name).append('|')
        append(savedOptionCount).append('|')
        append(paused).append('|')
        append(insideRefitScreen).append('|')
        append(gateReason)
      }
      // Identical consecutive snapshots are skipped. For example, two advance frames with the same
      // tab, dialog class and pause state log only once. The return exits observeLifecycle because
      // runCatching is inline.
      if (signature == diagnosticSignature) return
      diagnosticSignature = signature
      RFDebugLog.event(
        "campaign_refit",
        "lifecycle",
        linkedMapOf(
          "stage" to stage,
          "coreTab" to coreTab?.name,
          "dialogClass" to dialog?.javaClass?.name,
          "savedOptionCount" to savedOptionCount,
          "savedOptionsReadable" to (savedOptionCount != null),
          "paused" to paused,
          "observerActive" to insideRefitScreen,
          "gateReason" to gateReason
        )
      )
    }
  }
}
