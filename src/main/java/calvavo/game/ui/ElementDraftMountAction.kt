/*
 * When invoked, adds the draft's element to the host panel and places its top-left corner at x, y.
 */
package calvavo.game.ui

import com.fs.starfarer.api.ui.CustomPanelAPI

private class ElementDraftMountAction(
    private val host: CustomPanelAPI,
    private val draft: NativeControls.ElementDraft,
    private val x: Float,
    private val y: Float,
) : () -> Unit {
    override fun invoke() {
        host.addUIElement(draft.element).inTL(x, y)
    }
}
