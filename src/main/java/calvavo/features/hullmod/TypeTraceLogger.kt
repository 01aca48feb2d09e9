/*
 * Sends one diagnostic event per call, named by the lifecycle string given at construction, and
 * passes the caller's fields through unchanged. Every event is marked as a successful types
 * render.
 */
package calvavo.features.hullmod

import calvavo.diagnostics.RFDebugLog

internal class TypeTraceLogger(
    private val typeTraceLifecycle: String
) : (Map<String, Any?>) -> Unit {
    override fun invoke(fields: Map<String, Any?>) {
        RFDebugLog.diagnostic(
            feature = "scroll_render",
            panel = "hullmod",
            lifecycle = typeTraceLifecycle,
            target = "types",
            phase = "render",
            status = "success",
            fields = fields
        )
    }
}
