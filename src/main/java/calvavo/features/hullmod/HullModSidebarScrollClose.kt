/*
 * Exposes close on a ScrollRenderDiagnostics as a no-argument callback; the cast throws for any
 * other instance.
 */
package calvavo.features.hullmod

import calvavo.diagnostics.ui.ScrollRenderDiagnostics

internal class HullModSidebarScrollClose(
    private val instance: Any
) : () -> Unit {
    override fun invoke() {
        (instance as ScrollRenderDiagnostics).close()
    }
}
