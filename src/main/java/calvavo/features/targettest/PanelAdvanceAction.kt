/*
 * Advances the browser's panel by the given amount, yielding null when there is no panel.
 */
package calvavo.features.targettest

internal class PanelAdvanceAction(
    private val browser: TargetTestTargetBrowser,
    private val amount: Float
) : () -> Unit? {
    override fun invoke(): Unit? = browser.panel?.advance(amount)
}
