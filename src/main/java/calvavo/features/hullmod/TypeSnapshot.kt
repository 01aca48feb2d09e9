/*
 * Defers a diagnostic capture: invoking it returns ScrollRenderDiagnostics' native snapshot of the
 * type panel and its scroll content, so typePanel must be non-null by then.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.ui.CustomPanelAPI

import calvavo.diagnostics.ui.ScrollRenderDiagnostics
import calvavo.game.ui.NativeControls

internal data class TypeSnapshot(
    private val typePanel: CustomPanelAPI?,
    private val typeScroll: NativeControls.ScrollContent,
) : () -> Map<String, Any?> {
    override fun invoke(): Map<String, Any?> =
        ScrollRenderDiagnostics.nativeSnapshot(typePanel!!, typeScroll)
}
