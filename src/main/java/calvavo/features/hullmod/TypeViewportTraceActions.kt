/*
 * Reports the types viewport's render passes to the shared diagnostics, tagged viewport_before and
 * viewport_after, with DeferredUiActions gated by the types content-active condition.
 */
package calvavo.features.hullmod

import calvavo.diagnostics.ui.ScrollRenderDiagnostics
import calvavo.ui.input.DeferredUiActions

internal class TypeViewportTraceActions(
    private val typeTrace: ScrollRenderDiagnostics,
    typeContentActive: TypeContentActiveCondition
) : DeferredUiActions(typeContentActive) {
    override fun renderBelow(alphaMult: Float) = typeTrace.observe("viewport_before", alphaMult)

    override fun render(alphaMult: Float) = typeTrace.observe("viewport_after", alphaMult)
}
