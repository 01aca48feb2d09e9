/*
 * Runs the production-order integration on every campaign frame, including while paused, and
 * catches its exceptions so the frame loop keeps going. A failure is logged only when its
 * class-and-message signature differs from the last one logged.
 */
package calvavo

import com.fs.starfarer.api.EveryFrameScript
import com.fs.starfarer.api.GameState
import com.fs.starfarer.api.Global

import calvavo.diagnostics.RFDebugLog
import calvavo.features.production.ProductionOrderIntegration

internal class CampaignProductionObserver : EveryFrameScript {
  private var reportedFailure: String? = null

  override fun isDone() = false
  override fun runWhilePaused() = true

  override fun advance(amount: Float) {
    if (Global.getCurrentState() != GameState.CAMPAIGN) return

    // Each distinct failure is logged only once in a row.
    runCatching { ProductionOrderIntegration.update() }.onFailure { error ->
      val signature = error.javaClass.name + error.message
      // A successful update never resets reportedFailure.
      if (signature != reportedFailure) {
        reportedFailure = signature
        RFDebugLog.error("Production order integration failed", error)
      }
    }
  }
}
