/*
 * Renders the browser's panel with argument 1f; yields null when no panel is set.
 */
package calvavo.features.targettest

internal class RenderPanelAction(
    private val browser: TargetTestTargetBrowser,
) : () -> Unit? {
    override fun invoke() = browser.panel?.render(1f)
}
