/*
 * Returns, for a named panel, a callback that turns each routed input action into an
 * "input_action" diagnostic log event, but only while UI diagnostics dumping is on and only for
 * non-editor actions.
 */
package calvavo.diagnostics.ui

import calvavo.configuration.RefitSettings
import calvavo.diagnostics.RFDebugLog
import calvavo.ui.input.ActionCategory
import calvavo.ui.input.ActionRouteReason
import calvavo.ui.input.ActionTransition

object InputSessionDiagnostics {
    /**
     * The setting is read on every call, so toggling it takes effect without recreating the
     * observer.
     */
    fun observer(panel: String): (ActionTransition) -> Unit = { transition ->
        if (RefitSettings.dumpUiDiagnostics && transition.id.category != ActionCategory.EDITOR) {
            RFDebugLog.diagnostic(
                feature = "input_action",
                panel = panel,
                lifecycle = "input-session",
                target = "route",
                phase = "dispatch",
                status = if (transition.reason == ActionRouteReason.QUEUED) "success" else "skipped",
                reason = transition.reason.name.lowercase(),
                fields = mapOf(
                    "actionId" to transition.id.wireId,
                    "origin" to transition.origin.name,
                ),
            )
        }
    }
}
