/*
 * Panel plugin that reports the types content's render passes to the shared diagnostics, tagged
 * content_before in renderBelow and content_after in render.
 */
package calvavo.features.hullmod

import com.fs.starfarer.api.campaign.BaseCustomUIPanelPlugin

import calvavo.diagnostics.ui.ScrollRenderDiagnostics

internal class TypeContentTracePlugin(
    private val typeTrace: ScrollRenderDiagnostics
) : BaseCustomUIPanelPlugin() {
    override fun renderBelow(alphaMult: Float) = typeTrace.observe("content_before", alphaMult)

    override fun render(alphaMult: Float) = typeTrace.observe("content_after", alphaMult)
}
